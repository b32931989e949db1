/*
 * Plexus component registered as a documentation resource bundle for the plugin's REST API; it
 * supplies a fixed plugin identifier and description and inherits all other behavior.
 */
package com.telralix.security.crowd.ui;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;

/**
 * The hint names this bundle among the components registered under the NexusResourceBundle role.
 */
@Component( role = NexusResourceBundle.class, hint = "EnterpriseCrowdDocumentationResourceBundle" )
public class EnterpriseCrowdDocumentationResourceBundle
    extends AbstractDocumentationNexusResourceBundle
{

    public String getPluginId()
    {
        return "enterprise-crowd-plugin";
    }

    public String getDescription()
    {
        return "Enterprise Crowd Plugin API";
    }

}
