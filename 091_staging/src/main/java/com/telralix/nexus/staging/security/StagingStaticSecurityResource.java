/*
 * Registered as a static security resource; its only own behavior is returning the classpath
 * location of the plugin's security XML file.
 */
package com.telralix.nexus.staging.security;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Component( role = StaticSecurityResource.class, hint = "StagingSecurityResource" )
public class StagingStaticSecurityResource
    extends AbstractStaticSecurityResource
    implements StaticSecurityResource
{

    public String getResourcePath()
    {
        return "/META-INF/nexus-staging-plugin-security.xml";
    }

}
