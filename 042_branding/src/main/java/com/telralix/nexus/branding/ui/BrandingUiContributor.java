/*
 * Registers the plugin's UI contribution, built from this contributor, the group
 * "com.telralix.nexus.plugins" and the artifact id.
 */
package com.telralix.nexus.branding.ui;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributor;

/**
 * Contributes UI resources for Branding plugin.
 */
@Named
@Singleton
public class BrandingUiContributor
    implements UiContributor
{
  public static final String ARTIFACT_ID = "nexus-branding-plugin";

  @Override
  public UiContributor.UiContribution contribute(final boolean debug)
  {
    // The debug flag is passed straight to build, and a new contribution is built on each call.
    return
        new UiContributionBuilder(this, "com.telralix.nexus.plugins", ARTIFACT_ID).build(debug);
  }
}
