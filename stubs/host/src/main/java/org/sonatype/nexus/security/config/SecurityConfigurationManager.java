/*
 * Stand-in for the host's security configuration: roles and privileges.
 */
package org.sonatype.nexus.security.config;

import java.util.List;

import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.role.NoSuchRoleException;

public interface SecurityConfigurationManager
{
  List<CPrivilege> listPrivileges();

  CPrivilege readPrivilege(String id) throws NoSuchPrivilegeException;

  void createPrivilege(CPrivilege privilege);

  List<CRole> listRoles();

  CRole readRole(String id) throws NoSuchRoleException;

  void createRole(CRole role);
}
