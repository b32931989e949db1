/*
 * Describes the profile property of staging privileges for the security framework. Its id comes
 * from the shared constant "profile", which is the same key StagingPrivilegeDescriptor reads, and
 * that descriptor gets this instance injected by its hint.
 */
package com.telralix.nexus.staging.security;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.security.realms.privileges.PrivilegePropertyDescriptor;

@Component( role = PrivilegePropertyDescriptor.class, hint = "StagingPrivilegeProfilePropertyDescriptor" )
public class StagingPrivilegeProfilePropertyDescriptor
    implements PrivilegePropertyDescriptor, StagingPrivilegeProfilePropertyDescriptorConst
{

    public String getHelpText()
    {
        return "The Staging Profile assigned to this privilege.";
    }

    public String getId()
    {
        return ID;
    }

    public String getName()
    {
        return "Staging Profile";
    }

    public String getType()
    {
        return "profile";
    }
}
