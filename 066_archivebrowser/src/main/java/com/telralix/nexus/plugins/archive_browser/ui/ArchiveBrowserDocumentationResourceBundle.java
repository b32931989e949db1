/*
 * Registers the plugin's REST API documentation as a Nexus resource bundle, supplying only the
 * plugin id and a description; everything else is inherited from
 * AbstractDocumentationNexusResourceBundle.
 */
package com.telralix.nexus.plugins.archive_browser.ui;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;

@Component( role = NexusResourceBundle.class, hint = "ArchiveBrowserDocumentationResourceBundle" )
public class ArchiveBrowserDocumentationResourceBundle
    extends AbstractDocumentationNexusResourceBundle
{

    @Override
    public String getPluginId()
    {
        return "nexus-archive-browser-plugin";
    }

    @Override
    public String getDescription()
    {
        return "Archive Browser Plugin API";
    }

}
