/*
 * Registers the plugin's REST API documentation bundle; the abstract documentation base does the
 * work, and this subclass only supplies the plugin id and the description it reports.
 */
package com.telralix.nexus.account.ui;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;

@Component( role = NexusResourceBundle.class, hint = "UserAccountDocumentationResourceBundle" )
public class UserAccountDocumentationResourceBundle
    extends AbstractDocumentationNexusResourceBundle
{

    @Override
    public String getPluginId()
    {
        return "nexus-user-account-plugin";
    }

    @Override
    public String getDescription()
    {
        return "User Account Plugin API";
    }

}
