/*
 * Declares what the platform can do with GitHub: a fixed feature list, whether a repository URL
 * counts as a secured installation, and flags for usernames and HTML embedded in markdown.
 */
package com.telralix.nexus.scm.github;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.scm.SourceControlFeature;
import com.telralix.nexus.scm.SourceControlManagerFeatures;

import java.util.List;

/**
 * Specify the features supported by GitHub
 */
public class GitHubFeatures implements SourceControlManagerFeatures {

  static final String GITHUB_COM = "https://github.com";

  /**
   * Immutable, so the list returned by getFeatures cannot be changed by callers.
   */
  private static final List<SourceControlFeature> FEATURES = ImmutableList.of(
      SourceControlFeature.STATUS_CHECKS,
      SourceControlFeature.PULL_REQUESTS,
      SourceControlFeature.PULL_REQUEST_COMMENTING,
      SourceControlFeature.PULL_REQUEST_LINE_COMMENTING,
      SourceControlFeature.ORG_WIDE_PR_QUERIES,
      SourceControlFeature.PULL_REQUEST_BATCH_FETCH_BY_ID
  );

  @Override
  public List<SourceControlFeature> getFeatures() {
    return GitHubFeatures.FEATURES;
  }

  @Override
  public boolean isScmSecured(final String repositoryUrl) {
    // We assume GitHub is secured, unless it's the public GitHub.com
    return !isGitHubDotCom(repositoryUrl);
  }

  @Override
  public boolean requiresUsername() {
    // The token alone is used for authentication, so no username is asked for.
    return false;
  }

  @Override
  public boolean supportsEmbeddedHtmlInMarkdown(final String hostUrl) {
    // True for every host; the argument is not examined.
    return true;
  }

  private boolean isGitHubDotCom(final String repositoryUrl) {
    // A case-sensitive prefix match that includes the scheme.
    return repositoryUrl.startsWith(GITHUB_COM);
  }
}
