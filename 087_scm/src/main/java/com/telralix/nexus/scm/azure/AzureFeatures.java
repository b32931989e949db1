package com.telralix.nexus.scm.azure;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.scm.SourceControlFeature;
import com.telralix.nexus.scm.SourceControlManagerFeatures;

import java.util.List;

/**
 * Fixed capability set for Azure DevOps: pull requests with comments and pull request statuses, authenticated with
 * a username and a personal access token.
 */
public class AzureFeatures
    implements SourceControlManagerFeatures
{
  private static final List<SourceControlFeature> FEATURES = ImmutableList.of(
      SourceControlFeature.PULL_REQUESTS,
      SourceControlFeature.PULL_REQUEST_COMMENTING,
      SourceControlFeature.PULL_REQUEST_LINE_COMMENTING,
      SourceControlFeature.PULL_REQUEST_STATUS_CREATION,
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
    return true;
  }

  @Override
  public boolean supportsEmbeddedHtmlInMarkdown(final String hostUrl) {
    return true;
  }
}
