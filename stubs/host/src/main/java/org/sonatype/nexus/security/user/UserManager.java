/*
 * Stand-in for the host's user API: a source of users (the default users, a directory, single sign-on).
 */
package org.sonatype.nexus.security.user;

import java.util.Set;

public interface UserManager
{
  String getSource();

  String getAuthenticationRealmName();

  boolean supportsWrite();

  Set<User> listUsers();

  Set<String> listUserIds();

  User addUser(User user, String password);

  User updateUser(User user) throws UserNotFoundException;

  void deleteUser(String userId) throws UserNotFoundException;

  Set<User> searchUsers(UserSearchCriteria criteria);

  User getUser(String userId) throws UserNotFoundException;

  User getUser(String userId, Set<String> roleIds) throws UserNotFoundException;

  void changePassword(String userId, String newPassword) throws UserNotFoundException;

  boolean isConfigured();
}
