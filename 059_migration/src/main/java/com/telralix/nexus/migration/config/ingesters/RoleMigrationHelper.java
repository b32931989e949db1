/*
 * Creates or updates the security role for a migrated role symbol, using the symbol as both id and
 * name and "<symbol> (legacy)" as the description, with the given role and privilege ids as
 * members. readRole is tried first: an existing role that is not read-only is overwritten, a
 * read-only one is left unchanged with a warning, and a NoSuchRoleException leads to creating a
 * new role.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.security.config.CRole;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import org.sonatype.nexus.security.role.NoSuchRoleException;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class RoleMigrationHelper
    extends ComponentSupport
{
  private final SecurityConfigurationManager configurationManager;

  @Inject
  public RoleMigrationHelper(SecurityConfigurationManager configurationManager) {
    this.configurationManager = Preconditions.checkNotNull(configurationManager);
  }

  /**
   * The lists are copied into sets, so duplicate ids collapse. The symbol is returned in every
   * case, including the read-only skip, so callers can reference the role either way.
   */
  public String createMigrationRole(String roleSymbol, List<String> roleIds, List<String> privilegeIds) {
    Set<String> roleIdsSet = new HashSet<>(roleIds);
    Set<String> privilegeIdsSet = new HashSet<>(privilegeIds);
    CRole secRole;
    try {
      secRole = configurationManager.readRole(roleSymbol);
      if (secRole.isReadOnly()) {
        log.warn("Role {} is read-only; ignoring", roleSymbol);
      }
      else {
        secRole.setName(roleSymbol);
        secRole.setDescription(roleSymbol + " (legacy)");
        secRole.setRoles(roleIdsSet);
        secRole.setPrivileges(privilegeIdsSet);
        configurationManager.updateRole(secRole);
      }
    }
    catch (NoSuchRoleException e) {
      secRole = configurationManager.newRole();
      secRole.setId(roleSymbol);
      secRole.setName(roleSymbol);
      secRole.setDescription(roleSymbol + " (legacy)");
      secRole.setRoles(roleIdsSet);
      secRole.setPrivileges(privilegeIdsSet);
      configurationManager.createRole(secRole);
    }
    return roleSymbol;
  }
}
