package com.telralix.nexus.scm.bitbucket;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.scm.SourceControlFeature;
import com.telralix.nexus.scm.SourceControlManagerFeatures;

import java.util.List;

/**
 * Fixed capability set for Bitbucket (server and cloud): commit statuses, pull requests with comments and code
 * insight reports, authenticated with a username and a token. Its markdown renders no embedded HTML.
 */
public class BitbucketFeatures
    implements SourceControlManagerFeatures
{
  private static final List<SourceControlFeature> FEATURES = ImmutableList.of(
      SourceControlFeature.STATUS_CHECKS,
      SourceControlFeature.PULL_REQUESTS,
      SourceControlFeature.PULL_REQUEST_COMMENTING,
      SourceControlFeature.PULL_REQUEST_LINE_COMMENTING,
      SourceControlFeature.CODE_INSIGHTS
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
    return false;
  }
}
