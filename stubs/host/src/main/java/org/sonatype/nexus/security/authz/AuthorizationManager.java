/*
 * Stand-in for the host's authorization API: a source of roles and privileges.
 */
package org.sonatype.nexus.security.authz;

import java.util.List;
import java.util.Set;

import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.privilege.Privilege;
import org.sonatype.nexus.security.role.NoSuchRoleException;
import org.sonatype.nexus.security.role.Role;

public interface AuthorizationManager
{
  String getSource();

  String getRealmName();

  boolean supportsWrite();

  Set<Role> listRoles();

  Role getRole(String roleId) throws NoSuchRoleException;

  Set<Privilege> listPrivileges();

  Privilege getPrivilege(String privilegeId) throws NoSuchPrivilegeException;

  Privilege getPrivilegeByName(String privilegeName) throws NoSuchPrivilegeException;

  List<Privilege> getPrivileges(Set<String> privilegeIds);

  /**
   * These default bodies refuse every change with UnsupportedOperationException; in the host each
   * manager implements them itself, and the read-only base class is what refuses.
   */
  default Privilege addPrivilege(final Privilege privilege) {
    throw new UnsupportedOperationException("Privileges of " + getSource() + " cannot be changed");
  }

  default Privilege updatePrivilege(final Privilege privilege) throws NoSuchPrivilegeException {
    throw new UnsupportedOperationException("Privileges of " + getSource() + " cannot be changed");
  }

  default void deletePrivilege(final String privilegeId) throws NoSuchPrivilegeException {
    throw new UnsupportedOperationException("Privileges of " + getSource() + " cannot be changed");
  }
}
