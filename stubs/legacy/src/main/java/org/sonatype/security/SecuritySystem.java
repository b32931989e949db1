/*
 * Stand-in for the older host's security: users, their roles and the current subject.
 */
package org.sonatype.security;

import java.util.Set;

import org.apache.shiro.subject.Subject;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.security.usermanagement.NoSuchUserManagerException;
import org.sonatype.security.usermanagement.RoleIdentifier;
import org.sonatype.security.usermanagement.User;
import org.sonatype.security.usermanagement.UserSearchCriteria;
import org.sonatype.security.usermanagement.UserNotFoundException;

public interface SecuritySystem
{
  boolean isSecurityEnabled();

  /**
   * The subject of the current call.
   */
  Subject getSubject();

  String getAnonymousUsername();

  User getUser(String userId) throws UserNotFoundException;

  /**
   * Creates the user, with the password given, in the user manager of the user's source.
   */
  User addUser(User user, String password) throws InvalidConfigurationException, NoSuchUserManagerException;

  User updateUser(User user) throws UserNotFoundException, NoSuchUserManagerException, InvalidConfigurationException;

  Set<RoleIdentifier> getUsersRoles(String userId, String source)
      throws UserNotFoundException, NoSuchUserManagerException;

  void setUsersRoles(String userId, String source, Set<RoleIdentifier> roleIdentifiers)
      throws InvalidConfigurationException, UserNotFoundException;

  /**
   * The users of all user managers that match the criteria.
   */
  Set<User> searchUsers(UserSearchCriteria criteria);

  /**
   * The ids of the realms in use, in order.
   */
  java.util.List<String> getRealms();
}
