/*
 * Stand-in for the host's security configuration: roles and privileges.
 */
package org.sonatype.nexus.security.config;

import java.util.List;
import java.util.Set;

import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.role.NoSuchRoleException;
import org.sonatype.nexus.security.user.UserNotFoundException;

public interface SecurityConfigurationManager
{
  List<CPrivilege> listPrivileges();

  CPrivilege readPrivilege(String id) throws NoSuchPrivilegeException;

  void createPrivilege(CPrivilege privilege);

  List<CRole> listRoles();

  CRole readRole(String id) throws NoSuchRoleException;

  void createRole(CRole role);

  void updatePrivilege(CPrivilege privilege) throws NoSuchPrivilegeException;

  void deletePrivilege(String id) throws NoSuchPrivilegeException;

  CRole newRole();

  void updateRole(CRole role) throws NoSuchRoleException;

  CUser newUser();

  List<CUser> listUsers();

  CUser readUser(String id) throws UserNotFoundException;

  void createUser(CUser user, Set<String> roles);

  void updateUser(CUser user) throws UserNotFoundException;

  void deleteUser(String id) throws UserNotFoundException;
}
