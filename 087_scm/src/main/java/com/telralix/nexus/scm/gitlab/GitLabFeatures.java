/*
 * Declares which shared SCM features the GitLab integration supports, plus fixed answers to the
 * other questions SourceControlManagerFeatures asks. Every method returns a constant, whatever URL
 * is passed in.
 */
package com.telralix.nexus.scm.gitlab;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.scm.SourceControlFeature;
import com.telralix.nexus.scm.SourceControlManagerFeatures;

import java.util.List;

public class GitLabFeatures implements SourceControlManagerFeatures
{
  /**
   * Immutable, so callers of getFeatures cannot add or remove entries.
   */
  private final static List<SourceControlFeature> FEATURES = ImmutableList.of(
      SourceControlFeature.STATUS_CHECKS,
      SourceControlFeature.PULL_REQUESTS,
      SourceControlFeature.PULL_REQUEST_COMMENTING,
      SourceControlFeature.PULL_REQUEST_LINE_COMMENTING,
      SourceControlFeature.PULL_REQUEST_BATCH_FETCH_BY_ID
  );

  @Override
  public List<SourceControlFeature> getFeatures() {
    return FEATURES;
  }

  @Override
  public boolean isScmSecured(final String repositoryUrl) {
    return false;
  }

  @Override
  public boolean requiresUsername() {
    return false;
  }

  @Override
  public boolean supportsEmbeddedHtmlInMarkdown(final String hostUrl) {
    return true;
  }
}
