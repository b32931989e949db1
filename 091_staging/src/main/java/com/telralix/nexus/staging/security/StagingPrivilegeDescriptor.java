/*
 * Turns stored privileges of type "staging" into permission strings of the form
 * nexus:staging:<profile>:<method> and lists the two properties such privileges carry. Both
 * property descriptors are injected by hint. The static helpers build the same string shape from
 * plain arguments for code that has no CPrivilege.
 */
package com.telralix.nexus.staging.security;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.security.model.CPrivilege;
import org.sonatype.security.realms.privileges.AbstractPrivilegeDescriptor;
import org.sonatype.security.realms.privileges.PrivilegeDescriptor;
import org.sonatype.security.realms.privileges.PrivilegePropertyDescriptor;

@Component( role = PrivilegeDescriptor.class, hint = "StagingPrivilegeDescriptor" )
public class StagingPrivilegeDescriptor
    extends AbstractPrivilegeDescriptor
    implements StagingPrivilegeDescriptorConst
{
    @Requirement(
                  role = PrivilegePropertyDescriptor.class,
                  hint = "ApplicationPrivilegeMethodPropertyDescriptor" )
    private PrivilegePropertyDescriptor methodProperty;

    @Requirement(
                  role = PrivilegePropertyDescriptor.class,
                  hint = "StagingPrivilegeProfilePropertyDescriptor" )
    private PrivilegePropertyDescriptor profileProperty;

    public String buildPermission( CPrivilege privilege )
    {
        // Privileges of any other type yield null, so only staging privileges get a permission
        // here.
        if ( !TYPE.equals( privilege.getType() ) )
        {
            return null;
        }

        // build the permission string

        // expecting: method and profile
        String method = this.getProperty( privilege, "method" );
        // If this is null, StringBuilder appends the text "null".
        String stagingId = this.getProperty( privilege, "profile" );

        // build the permission
        StringBuilder permString = new StringBuilder();

        permString.append( "nexus:staging:" );
        permString.append( stagingId );
        permString.append( ":" );
        // An empty or null method becomes the wildcard: profile abc with no method gives
        // nexus:staging:abc:*, and with method read gives nexus:staging:abc:read.
        if ( StringUtils.isEmpty( method ) )
        {
            permString.append( "*" );
        }
        else
        {
            permString.append( method );
        }

        return permString.toString();
    }

    public String getName()
    {
        return "Staging Profile";
    }

    public List<PrivilegePropertyDescriptor> getPropertyDescriptors()
    {
        List<PrivilegePropertyDescriptor> propertyDescriptors = new ArrayList<PrivilegePropertyDescriptor>();

        // A new list is built on each call, with the method property first and the profile
        // property second.
        propertyDescriptors.add( this.methodProperty );
        propertyDescriptors.add( this.profileProperty );

        return propertyDescriptors;
    }

    public String getType()
    {
        return TYPE;
    }

    /**
     * Unlike the instance method, this substitutes no wildcard, so a null method yields
     * nexus:staging:<profile>:null.
     */
    public static String buildPermission( final String profileId, final String method )
    {
        return "nexus:staging:" + profileId + ":" + method;
    }

    public static String appendMethodToPermission( final String permission, final String method )
    {
        // Null arguments throw NullPointerException; otherwise nexus:staging:abc plus admin gives
        // nexus:staging:abc:admin.
        Preconditions.checkNotNull( permission );
        Preconditions.checkNotNull( method );
        return String.format( "%s:%s", permission, method );
    }

}
