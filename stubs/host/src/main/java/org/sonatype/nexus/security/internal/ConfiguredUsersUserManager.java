/*
 * Stand-in for the host's default user source: the users of the security configuration ("default"), who log in
 * through the default realm. The stand-in only reads them.
 */
package org.sonatype.nexus.security.internal;

import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.security.config.CUser;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserSearchCriteria;
import org.sonatype.nexus.security.user.UserStatus;
import org.springframework.stereotype.Component;

/**
 * Maps the users of the security configuration to User values of the "default" source, read only:
 * status "active" gives active, any other status gives disabled, and each write throws
 * UnsupportedOperationException.
 */
@Component
public class ConfiguredUsersUserManager
    implements UserManager
{
  public static final String SOURCE = "default";

  private final SecurityConfiguration securityConfiguration;

  public ConfiguredUsersUserManager(final SecurityConfiguration securityConfiguration) {
    this.securityConfiguration = securityConfiguration;
  }

  @Override
  public String getSource() {
    return SOURCE;
  }

  @Override
  public String getAuthenticationRealmName() {
    return AuthenticatingRealmImpl.NAME;
  }

  @Override
  public boolean supportsWrite() {
    return false;
  }

  @Override
  public Set<User> listUsers() {
    return securityConfiguration.getUsers().stream().map(ConfiguredUsersUserManager::toUser)
        .collect(Collectors.toSet());
  }

  @Override
  public Set<String> listUserIds() {
    return securityConfiguration.getUsers().stream().map(CUser::getId).collect(Collectors.toSet());
  }

  @Override
  public User addUser(final User user, final String password) {
    throw new UnsupportedOperationException("The default users are read only here");
  }

  @Override
  public User updateUser(final User user) {
    throw new UnsupportedOperationException("The default users are read only here");
  }

  @Override
  public void deleteUser(final String userId) {
    throw new UnsupportedOperationException("The default users are read only here");
  }

  @Override
  public Set<User> searchUsers(final UserSearchCriteria criteria) {
    return listUsers().stream().filter(criteria::matches).collect(Collectors.toSet());
  }

  @Override
  public User getUser(final String userId) throws UserNotFoundException {
    CUser user = securityConfiguration.getUser(userId);
    if (user == null) {
      throw new UserNotFoundException(userId);
    }
    return toUser(user);
  }

  @Override
  public User getUser(final String userId, final Set<String> roleIds) throws UserNotFoundException {
    return getUser(userId);
  }

  @Override
  public void changePassword(final String userId, final String newPassword) {
    throw new UnsupportedOperationException("The default users are read only here");
  }

  @Override
  public boolean isConfigured() {
    return true;
  }

  private static User toUser(final CUser cUser) {
    User user = new User();
    user.setUserId(cUser.getId());
    user.setFirstName(cUser.getFirstName());
    user.setLastName(cUser.getLastName());
    user.setEmailAddress(cUser.getEmail());
    user.setSource(SOURCE);
    user.setStatus(CUser.STATUS_ACTIVE.equals(cUser.getStatus()) ? UserStatus.active : UserStatus.disabled);
    return user;
  }
}
