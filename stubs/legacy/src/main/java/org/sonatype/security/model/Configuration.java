/*
 * Stand-in for the older host's security model: users' roles, roles and privileges.
 */
package org.sonatype.security.model;

import java.util.ArrayList;
import java.util.List;

public class Configuration
{
  private final List<CUserRoleMapping> userRoleMappings = new ArrayList<>();

  private final List<CPrivilege> privileges = new ArrayList<>();

  private final List<CRole> roles = new ArrayList<>();

  public List<CUserRoleMapping> getUserRoleMappings() {
    return userRoleMappings;
  }

  public List<CPrivilege> getPrivileges() {
    return privileges;
  }

  public List<CRole> getRoles() {
    return roles;
  }

  public void addPrivilege(final CPrivilege privilege) {
    privileges.add(privilege);
  }

  public void addRole(final CRole role) {
    roles.add(role);
  }
}
