/*
 * Stand-in for the host's authorization manager of the default source: the roles and privileges of the security
 * configuration, which it changes.
 */
package org.sonatype.nexus.security.internal;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.security.authz.AuthorizationManager;
import org.sonatype.nexus.security.config.CPrivilege;
import org.sonatype.nexus.security.config.CRole;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.privilege.Privilege;
import org.sonatype.nexus.security.role.Role;

/**
 * Exposes the configuration manager's roles and privileges as Role and Privilege values of the
 * default source, copying id, name, description, type and properties both ways. Privileges are the
 * only writable kind here, and each write returns its own argument. A lookup by name scans the
 * full privilege list and throws NoSuchPrivilegeException when nothing matches.
 */
public class SecurityConfigurationAuthorizationManager
    implements AuthorizationManager
{
  private final SecurityConfigurationManager configuration;

  public SecurityConfigurationAuthorizationManager(final SecurityConfigurationManager configuration) {
    this.configuration = configuration;
  }

  @Override
  public String getSource() {
    return SecurityConfiguration.DEFAULT_SOURCE;
  }

  @Override
  public String getRealmName() {
    return "NexusAuthorizingRealm";
  }

  @Override
  public boolean supportsWrite() {
    return true;
  }

  @Override
  public Set<Role> listRoles() {
    return configuration.listRoles().stream().map(SecurityConfigurationAuthorizationManager::toRole)
        .collect(Collectors.toSet());
  }

  @Override
  public Role getRole(final String roleId) {
    return toRole(configuration.readRole(roleId));
  }

  @Override
  public Set<Privilege> listPrivileges() {
    return configuration.listPrivileges().stream().map(SecurityConfigurationAuthorizationManager::toPrivilege)
        .collect(Collectors.toSet());
  }

  @Override
  public Privilege getPrivilege(final String privilegeId) {
    return toPrivilege(configuration.readPrivilege(privilegeId));
  }

  @Override
  public Privilege getPrivilegeByName(final String privilegeName) {
    return listPrivileges().stream().filter(privilege -> privilegeName.equals(privilege.getName())).findFirst()
        .orElseThrow(() -> new NoSuchPrivilegeException(privilegeName));
  }

  @Override
  public List<Privilege> getPrivileges(final Set<String> privilegeIds) {
    return privilegeIds.stream().map(this::getPrivilege).toList();
  }

  @Override
  public Privilege addPrivilege(final Privilege privilege) {
    configuration.createPrivilege(toStored(privilege));
    return privilege;
  }

  @Override
  public Privilege updatePrivilege(final Privilege privilege) {
    configuration.updatePrivilege(toStored(privilege));
    return privilege;
  }

  @Override
  public void deletePrivilege(final String privilegeId) {
    configuration.deletePrivilege(privilegeId);
  }

  private static Role toRole(final CRole stored) {
    Role role = new Role();
    role.setRoleId(stored.getId());
    role.setName(stored.getName());
    role.setDescription(stored.getDescription());
    role.setSource(SecurityConfiguration.DEFAULT_SOURCE);
    role.setReadOnly(stored.isReadOnly());
    role.setRoles(new HashSet<>(stored.getRoles()));
    role.setPrivileges(new HashSet<>(stored.getPrivileges()));
    return role;
  }

  private static Privilege toPrivilege(final CPrivilege stored) {
    Privilege privilege = new Privilege();
    privilege.setId(stored.getId());
    privilege.setName(stored.getName());
    privilege.setDescription(stored.getDescription());
    privilege.setType(stored.getType());
    privilege.getProperties().putAll(stored.getProperties());
    return privilege;
  }

  private static CPrivilege toStored(final Privilege privilege) {
    CPrivilege stored = new CPrivilege();
    stored.setId(privilege.getId());
    stored.setName(privilege.getName());
    stored.setDescription(privilege.getDescription());
    stored.setType(privilege.getType());
    stored.getProperties().putAll(privilege.getProperties());
    return stored;
  }
}
