/*
 * Registers a documentation resource bundle for the plugin's REST API, identifying the plugin by a
 * fixed id and giving a fixed human-readable description that the abstract base class uses.
 */
package com.telralix.nexus.plugins.dependencyreport.ui;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;

@Component( role = NexusResourceBundle.class, hint = "DependencyReportDocumentationResourceBundle" )
public class DependencyReportDocumentationResourceBundle
    extends AbstractDocumentationNexusResourceBundle
{

    @Override
    public String getPluginId()
    {
        // This id names the plugin the documentation bundle belongs to.
        return "nexus-dependency-report-plugin";
    }

    @Override
    public String getDescription()
    {
        return "Dependency Report Plugin API";
    }
}
