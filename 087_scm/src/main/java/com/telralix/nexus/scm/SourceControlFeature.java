package com.telralix.nexus.scm;

/**
 * A feature unique to a source control manager, such as GitHub or GitLab
 */
public enum SourceControlFeature
{
  /**
   * Each capability is read through a supports method on SourceControlProvider. A new constant
   * needs its own accessor there.
   */
  STATUS_CHECKS,
  PULL_REQUESTS,
  PULL_REQUEST_COMMENTING,
  PULL_REQUEST_LINE_COMMENTING,
  ORG_WIDE_PR_QUERIES,
  CODE_INSIGHTS,
  PULL_REQUEST_STATUS_CREATION,
  PULL_REQUEST_BATCH_FETCH_BY_ID,
}
