/*
 * Per-provider capability contract: a fixed feature list plus checks that depend on a URL.
 */
package com.telralix.nexus.scm;

import java.util.List;

public interface SourceControlManagerFeatures
{
  List<SourceControlFeature> getFeatures();
  boolean isScmSecured(String repositoryUrl);
  boolean requiresUsername();
  boolean supportsEmbeddedHtmlInMarkdown(String hostUrl);
}
