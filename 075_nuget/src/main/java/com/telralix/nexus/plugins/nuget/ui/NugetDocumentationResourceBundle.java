/*
 * Exposes the NuGet plugin's API documentation to Nexus as a Plexus resource bundle. It supplies
 * only the plugin id and a description; the inherited base class does the rest.
 */
package com.telralix.nexus.plugins.nuget.ui;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;

@Component( role = NexusResourceBundle.class, hint = "NugetDocumentationResourceBundle" )
public class NugetDocumentationResourceBundle
    extends AbstractDocumentationNexusResourceBundle
{

    public String getPluginId()
    {
        return "nexus-nuget-plugin";
    }

    @Override
    public String getDescription()
    {
        return "NuGet Plugin API";
    }
}
