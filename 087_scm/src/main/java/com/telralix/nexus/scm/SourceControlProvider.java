/*
 * Ties each supported source control system to its feature object and answers capability queries
 * about it. Most supports methods check whether one SourceControlFeature is in that object's list.
 * The security, username and HTML checks go straight to the feature object instead. Jackson writes
 * each constant as its lowercase name and reads it back through fromString.
 */
package com.telralix.nexus.scm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.telralix.nexus.scm.azure.AzureFeatures;
import com.telralix.nexus.scm.bitbucket.BitbucketFeatures;
import com.telralix.nexus.scm.github.GitHubFeatures;
import com.telralix.nexus.scm.gitlab.GitLabFeatures;

import java.util.Locale;

/**
 * Provider for common source control systems
 */
public enum SourceControlProvider
{
  GITHUB(new GitHubFeatures()),
  GITLAB(new GitLabFeatures()),
  BITBUCKET(new BitbucketFeatures()),
  AZURE(new AzureFeatures());

  /**
   * Set once in the constructor for each constant; every query below reads through it.
   */
  private final SourceControlManagerFeatures sourceControlFeatures;

  SourceControlProvider(final SourceControlManagerFeatures sourceControlFeatures) {
    this.sourceControlFeatures = sourceControlFeatures;
  }

  public boolean supportsStatusChecks() {
    return sourceControlFeatures.getFeatures().contains(SourceControlFeature.STATUS_CHECKS);
  }

  public boolean supportsPullRequests() {
    return sourceControlFeatures.getFeatures().contains(SourceControlFeature.PULL_REQUESTS);
  }

  public boolean supportsPullRequestCommenting() {
    return sourceControlFeatures.getFeatures().contains(SourceControlFeature.PULL_REQUEST_COMMENTING);
  }

  public boolean supportsPullRequestLineCommenting() {
    return sourceControlFeatures.getFeatures().contains(SourceControlFeature.PULL_REQUEST_LINE_COMMENTING);
  }

  public boolean supportsCodeInsights() {
    return sourceControlFeatures.getFeatures().contains(SourceControlFeature.CODE_INSIGHTS);

  }

  public boolean supportsPullRequestBatchFetchById() {
    return sourceControlFeatures.getFeatures().contains(SourceControlFeature.PULL_REQUEST_BATCH_FETCH_BY_ID);
  }

  /**
   * The provider's feature object decides this for the given URL, not the feature list.
   */
  public boolean isScmSecured(String repositoryUrl) {
    return sourceControlFeatures.isScmSecured(repositoryUrl);
  }

  public boolean requiresUsername() {
    return sourceControlFeatures.requiresUsername();
  }

  public boolean supportsOrganizationWidePullRequestQueries()
  {
    return sourceControlFeatures.getFeatures().contains(SourceControlFeature.ORG_WIDE_PR_QUERIES);
  }

  /**
   * The answer depends on the host, so it is delegated rather than read from the feature list.
   */
  public boolean supportsEmbeddedHtmlInMarkdown(String hostUrl) {
    return sourceControlFeatures.supportsEmbeddedHtmlInMarkdown(hostUrl);
  }

  public boolean supportsPullRequestStatusCreation() {
    return sourceControlFeatures.getFeatures().contains(SourceControlFeature.PULL_REQUEST_STATUS_CREATION);
  }

  @Override
  @JsonValue
  public String toString() {
    // A fixed locale keeps the output, such as AZURE becoming "azure", the same under any JVM
    // default locale; @JsonValue makes this the JSON form.
    return name().toLowerCase(Locale.ENGLISH);
  }

  @JsonCreator
  public static SourceControlProvider fromString(final String name) {
    // Reverses toString, so "gitlab" or "GitLab" becomes GITLAB. Null gives null, and a name that
    // matches no constant makes valueOf throw IllegalArgumentException.
    return name == null ? null : valueOf(name.toUpperCase(Locale.ENGLISH));
  }

}
