/*
 * Registers the dependency report plugin as a UI contributor through a named singleton, relying
 * wholly on the inherited support class.
 */
package com.telralix.nexus.plugins.dependencyreport.ui;

import com.telralix.nexus.plugins.dependencyreport.DependencyReportPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

@Named
@Singleton
public class DependencyReportUiContributor
    extends UiContributorSupport
{
    @Inject
    public DependencyReportUiContributor(final DependencyReportPlugin owner) {
        // The container supplies the plugin, which the base class receives as owner.
        super(owner);
    }
}
