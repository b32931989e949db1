/*
 * Exposes the dependency report plugin's documentation as a named singleton component, adding
 * nothing of its own: all behaviour comes from the inherited support class.
 */
package com.telralix.nexus.plugins.dependencyreport.ui;

import com.telralix.nexus.plugins.dependencyreport.DependencyReportPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;

@Named
@Singleton
public class DependencyReportDocumentationResourceBundle
    extends DocumentationBundleSupport
{
    @Inject
    public DependencyReportDocumentationResourceBundle(final DependencyReportPlugin plugin) {
        // The injected plugin is the only state this class passes on.
        super(plugin);
    }
}
