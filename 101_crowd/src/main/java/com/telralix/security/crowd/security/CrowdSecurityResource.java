/*
 * Plexus component registered under the static security resource role; its one method returns the
 * classpath location of the plugin's security XML.
 */
package com.telralix.security.crowd.security;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

/**
 * The hint separates this implementation from other components bound to the same role.
 */
@Component( role = StaticSecurityResource.class, hint = "CrowdSecurityResource" )
@SuppressWarnings( "deprecation" )
public class CrowdSecurityResource
    extends AbstractStaticSecurityResource
    implements StaticSecurityResource
{

    @Override
    public String getResourcePath()
    {
        return "/META-INF/crowd-plugin-security.xml";
    }

}
