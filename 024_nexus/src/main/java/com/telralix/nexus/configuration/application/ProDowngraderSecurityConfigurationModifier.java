/*
 * Removes pro-only roles and privileges from the security configuration and returns whether
 * anything changed. It first drops the listed role ids from every user's role mapping. It then
 * deletes each target-type privilege whose repositoryTargetId property names a listed target, and
 * collects those privilege ids. The fixed privilege list is added to those ids, and finally every
 * role is stripped of the collected privileges and of the listed nested roles. For the fixed role
 * and privilege lists only references are removed; the definitions stay in place.
 */
package com.telralix.nexus.configuration.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.security.model.CPrivilege;
import org.sonatype.security.model.CProperty;
import org.sonatype.security.model.CRole;
import org.sonatype.security.model.CUserRoleMapping;
import org.sonatype.security.model.Configuration;
import org.sonatype.security.realms.tools.SecurityConfigurationModifier;

@Component( role = SecurityConfigurationModifier.class, hint = "ProDowngrader" )
public class ProDowngraderSecurityConfigurationModifier
    implements SecurityConfigurationModifier
{

    /**
     * Role ids removed from user mappings and from each role's nested role list.
     */
    private static final List<String> TO_BE_REMOVED_ROLES =
        Arrays.asList( "p2lineup-all-read", "p2lineup-all-full", "mse-codebase-all-read", "mse-codebase-all-full",
                       "onboarding-security-realm-developer", "onboarding-security-realm-administrator",
                       "Onboarding-all-view", "P2.Lineup-all-view" );

    /**
     * Privilege ids stripped from every role on top of those found by the target scan.
     */
    private static final List<String> TO_BE_REMOVED_PRIVILEGES =
        Arrays.asList( "p2lineup-create", "p2lineup-read", "p2lineup-update", "p2lineup-delete",
                       "p2-lineup-create", "p2-lineup-read", "p2-lineup-update", "p2-lineup-delete",
                       "repository-nx-p2lineup", "mse-codebase-create", "mse-codebase-read", "mse-codebase-update",
                       "mse-codebase-delete", "catalog-create-update", "catalog-read", "catalog-delete",
                       "onboarding-security-realm-create-update", "onboarding-security-realm-read",
                       "onboarding-security-realm-delete", "onboarding-security-realm-url-create",
                       "onboarding-security-realm-url-read", "onboarding-security-realm-url-update",
                       "onboarding-security-realm-url-delete" );

    /**
     * Compared with the repositoryTargetId property value of target privileges.
     */
    private static final List<String> TO_BE_REMOVED_TARGETS = Arrays.asList( "P2.Lineup", "Onboarding" );

    public boolean apply( Configuration configuration )
    {
        boolean modified = false;

        // remove user references to pro-only roles.
        for ( CUserRoleMapping map : configuration.getUserRoleMappings() )
        {
            // removeAll reports whether the list changed, so only real removals set modified.
            if ( map.getRoles().removeAll( TO_BE_REMOVED_ROLES ) )
            {
                modified = true;
            }
        }

        // remove references to pro only repo targets
        List<String> privsToBeRemoved = new ArrayList<String>();

        Iterator<CPrivilege> iterator = configuration.getPrivileges().iterator();
        while ( iterator.hasNext() )
        {
            CPrivilege priv = iterator.next();
            // Only privileges of type target are checked for a repositoryTargetId property.
            if ( "target".equals( priv.getType() ) )
            {
                for ( CProperty prop : priv.getProperties() )
                {
                    if ( "repositoryTargetId".equals( prop.getKey() )
                        && TO_BE_REMOVED_TARGETS.contains( prop.getValue() ) )
                    {
                        // The break that follows is required: it ends the property loop so a
                        // privilege with several matching properties is not removed twice, which
                        // would make the iterator throw IllegalStateException.
                        iterator.remove();
                        privsToBeRemoved.add( priv.getId() );
                        modified = true;
                        break;
                    }
                }
            }

        }

        // remove references to dead privs and roles
        privsToBeRemoved.addAll( TO_BE_REMOVED_PRIVILEGES );

        // Runs after the target scan, so privsToBeRemoved holds both the scanned ids and the fixed
        // list; a removed target privilege with id x goes out of each role together with the fixed
        // ids in a single removeAll call.
        for ( CRole role : configuration.getRoles() )
        {
            if ( role.getPrivileges().removeAll( privsToBeRemoved ) )
            {
                modified = true;
            }
            // Nested role references are cleared as well, so no role still grants a removed role
            // indirectly.
            if ( role.getRoles().removeAll( TO_BE_REMOVED_ROLES ) )
            {
                modified = true;
            }
        }

        return modified;
    }

}
