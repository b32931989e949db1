/*
 * Adds this plugin's UI to Nexus by passing UiContributionBuilder its own instance, the group id
 * and ARTIFACT_ID, then building the contribution for the given debug flag.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributor;

@Named
@Singleton
public class HealthCheckProUiContributor
    implements UiContributor
{

    private static final String ARTIFACT_ID = "nexus-healthcheck-pro-plugin";

    @Override
    public UiContribution contribute(boolean debug) {
        return new UiContributionBuilder(this, "com.telralix.nexus.plugins", ARTIFACT_ID).build(debug);
    }

}
