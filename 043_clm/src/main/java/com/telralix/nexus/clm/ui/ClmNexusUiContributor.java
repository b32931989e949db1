/*
 * Supplies the UI contribution for the nexus-clm-plugin, gated on a licence condition for the
 * injected CLMStaging feature.
 */
package com.telralix.nexus.clm.ui;

import com.telralix.nexus.licensing.ui.Conditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributor;

/**
 * Sonatype CLM Nexus UI contribution
 *
 */
@Named
@Singleton
public class ClmNexusUiContributor
    implements UiContributor
{

  private final Conditions licenseConditions;

  private final Feature feature;

  @Inject
  public ClmNexusUiContributor(final Conditions licenseConditions,
                                @Named("CLMStaging") final Feature feature) {
    this.licenseConditions = licenseConditions;
    this.feature = feature;
  }

  /**
   * Contribute CLM Nexus UI.
   */
  @Override
  public UiContribution contribute(final boolean debug) {
    // The contribution carries the condition from licenseConditions.require(feature), tying it to
    // that feature's licence; debug is passed through to build.
    return new UiContributionBuilder(this, "com.telralix.nexus.clm", "nexus-clm-plugin")
        .withCondition(licenseConditions.require(feature))
        .build(debug);
  }

}
