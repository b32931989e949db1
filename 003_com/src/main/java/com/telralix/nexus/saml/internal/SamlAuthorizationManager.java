/*
 * Read-only authorization source named "SAML" that resolves roles by id from the security
 * configuration and offers no privileges. listRoles is empty, so roles are reachable only by
 * direct lookup, and each returned Role is marked read-only with this source.
 */
package com.telralix.nexus.saml.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.sonatype.nexus.security.authz.AbstractReadOnlyAuthorizationManager;
import org.sonatype.nexus.security.config.CRole;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.privilege.Privilege;
import org.sonatype.nexus.security.role.Role;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true)
@Qualifier("SAML")
@Singleton
public class SamlAuthorizationManager
    extends AbstractReadOnlyAuthorizationManager
{
  private final SecurityConfigurationManager securityConfigurationManager;

  @Inject
  public SamlAuthorizationManager(SecurityConfigurationManager securityConfigurationManager) {
    this.securityConfigurationManager = securityConfigurationManager;
  }

  @Override
  public String getSource() {
    return "SAML";
  }

  @Override
  public Set<Role> listRoles() {
    return Collections.emptySet();
  }

  @Override
  public Role getRole(final String roleId) {
    // There is no null check, so whatever readRole does for an unknown id, such as throwing,
    // reaches the caller unchanged.
    CRole cRole = securityConfigurationManager.readRole(roleId);
    Role role = new Role();
    role.setRoleId(cRole.getId());
    role.setName(cRole.getName());
    role.setDescription(cRole.getDescription());
    // Marked read-only and tagged "SAML", the same source that SamlPrincipalUtil gives the
    // RoleIdentifiers it builds from assertion groups.
    role.setReadOnly(true);
    role.setSource(getSource());
    // A role stored with null sub-roles or privileges gets empty sets instead, so callers can
    // iterate without null checks.
    role.setRoles(cRole.getRoles() != null ? cRole.getRoles() : Collections.emptySet());
    role.setPrivileges(cRole.getPrivileges() != null ? cRole.getPrivileges() : Collections.emptySet());

    return role;
  }

  @Override
  public Set<Privilege> listPrivileges() {
    return Collections.emptySet();
  }

  @Override
  public Privilege getPrivilege(final String privilegeId) throws NoSuchPrivilegeException {
    // Every lookup throws, so no privilege id or name resolves through this source.
    throw new NoSuchPrivilegeException(privilegeId);
  }

  @Override
  public Privilege getPrivilegeByName(final String privilegeName) throws NoSuchPrivilegeException {
    throw new NoSuchPrivilegeException(privilegeName);
  }

  @Override
  public List<Privilege> getPrivileges(final Set<String> privilegesIds) {
    return Collections.emptyList();
  }

  @Override
  public String getRealmName() {
    // The same string as SamlAuditor.DOMAIN.
    return "SamlRealm";
  }
}
