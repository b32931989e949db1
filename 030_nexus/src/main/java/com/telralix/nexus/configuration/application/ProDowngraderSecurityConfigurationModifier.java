/*
 * Strips roles and privileges for the P2 lineup, codebase, catalog and onboarding features from
 * the security configuration. Role ids are removed from user role mappings and from each role's
 * nested roles. Privilege ids are removed from roles: the fixed list, plus any "target" privilege
 * whose repositoryTargetId is "P2.Lineup" or "Onboarding". Those target privileges are the only
 * entries deleted from the privilege list itself. The target scan must run before the role pass,
 * because it supplies ids that the role pass prunes.
 */
package com.telralix.nexus.configuration.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.security.model.CPrivilege;
import org.sonatype.security.model.CProperty;
import org.sonatype.security.model.CRole;
import org.sonatype.security.model.CUserRoleMapping;
import org.sonatype.security.model.Configuration;
import org.sonatype.security.realms.tools.SecurityConfigurationModifier;

@Named("ProDowngrader")
@Singleton
public class ProDowngraderSecurityConfigurationModifier
    implements SecurityConfigurationModifier
{

    /**
     * Only references to these roles are removed; the role definitions stay in getRoles().
     */
    private static final List<String> TO_BE_REMOVED_ROLES = Arrays.asList( "p2lineup-all-read", "p2lineup-all-full",
        "mse-codebase-all-read", "mse-codebase-all-full", "onboarding-security-realm-developer",
        "onboarding-security-realm-administrator", "Onboarding-all-view", "P2.Lineup-all-view" );

    private static final List<String> TO_BE_REMOVED_PRIVILEGES = Arrays.asList( "p2lineup-create", "p2lineup-read",
        "p2lineup-update", "p2lineup-delete", "p2-lineup-create", "p2-lineup-read", "p2-lineup-update",
        "p2-lineup-delete", "repository-nx-p2lineup", "mse-codebase-create", "mse-codebase-read", "mse-codebase-update",
        "mse-codebase-delete", "catalog-create-update", "catalog-read", "catalog-delete",
        "onboarding-security-realm-create-update", "onboarding-security-realm-read",
        "onboarding-security-realm-delete", "onboarding-security-realm-url-create",
        "onboarding-security-realm-url-read", "onboarding-security-realm-url-update",
        "onboarding-security-realm-url-delete" );

    /**
     * These are the same values the repository modifier matches against target content classes.
     */
    private static final List<String> TO_BE_REMOVED_TARGETS = Arrays.asList( "P2.Lineup", "Onboarding" );

    @Override
    public boolean apply( final Configuration configuration )
    {
        boolean modified = false;

        // remove roles from users
        for ( CUserRoleMapping map : configuration.getUserRoleMappings() )
        {
            if ( map.getRoles().removeAll( TO_BE_REMOVED_ROLES ) )
            {
                modified = true;
            }
        }

        // remove target privileges and collect affected ids
        List<String> privsToBeRemoved = new ArrayList<String>();

        Iterator<CPrivilege> iterator = configuration.getPrivileges().iterator();
        while ( iterator.hasNext() )
        {
            CPrivilege priv = iterator.next();
            // Only privileges of type "target" are checked for a repositoryTargetId property.
            if ( "target".equals( priv.getType() ) )
            {
                for ( CProperty prop : priv.getProperties() )
                {
                    if ( "repositoryTargetId".equals( prop.getKey() ) )
                    {
                        // check if related target is about to be removed
                        if ( TO_BE_REMOVED_TARGETS.contains( prop.getValue() ) )
                        {
                            // The break keeps iterator.remove() from running twice for one
                            // privilege, which would throw IllegalStateException.
                            iterator.remove();
                            privsToBeRemoved.add( priv.getId() );
                            modified = true;
                            break;
                        }
                    }
                }
            }
        }

        // add privileges to be removed to collected privileges (TODO: should this be configurable or not?)
        privsToBeRemoved.addAll( TO_BE_REMOVED_PRIVILEGES );

        // remove roles and collected privileges
        for ( CRole role : configuration.getRoles() )
        {
            // Collected target privilege ids and the fixed ids are pruned together. For example, a
            // role holding "catalog-read" and a target privilege on "Onboarding" loses both.
            if ( role.getPrivileges().removeAll( privsToBeRemoved ) )
            {
                modified = true;
            }

            // Roles can nest other roles, so nested references are pruned the same way.
            if ( role.getRoles().removeAll( TO_BE_REMOVED_ROLES ) )
            {
                modified = true;
            }
        }

        return modified;
    }

}
