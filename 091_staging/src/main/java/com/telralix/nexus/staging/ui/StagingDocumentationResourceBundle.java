/*
 * Registers the staging plugin's API documentation bundle under the plugin id
 * "nexus-staging-plugin" with a short description. All other behaviour comes from the inherited
 * documentation bundle class.
 */
package com.telralix.nexus.staging.ui;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;

@Component(role = NexusResourceBundle.class, hint = "StagingDocumentationResourceBundle")
public class StagingDocumentationResourceBundle
    extends AbstractDocumentationNexusResourceBundle
{
    @Override
    public String getPluginId()
    {
        return "nexus-staging-plugin";
    }

    @Override
    public String getDescription()
    {
        return "Staging Plugin API";
    }
}
