/*
 * Adds the plugin's static security definitions to the security realm tooling by pointing the base
 * class at an XML resource in the plugin's META-INF.
 */
package com.telralix.nexus.account.security;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Component( role = StaticSecurityResource.class, hint = "UserAccountSecurityResource" )
public class UserAccountSecurityResource
    extends AbstractStaticSecurityResource
{

    @Override
    protected String getResourcePath()
    {
        return "/META-INF/nexus-user-account-plugin-security.xml";
    }

}
