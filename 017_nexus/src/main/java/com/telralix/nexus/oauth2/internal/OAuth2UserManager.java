/*
 * Exposes users stored by the OAuth2 realm to the user management framework as a read-only source
 * named OAuth2. Listing, searching and lookup convert stored OAuth2User entities with toUser.
 * Adding, updating and password changes always throw UnsupportedOperationException. Deletion is
 * the only write: it first confirms that the user exists, then removes the user's role mapping and
 * the stored entity.
 */
package com.telralix.nexus.oauth2.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.internal.condition.OAuth2WithoutAuth0UserManagement;
import com.telralix.nexus.oauth2.persist.entity.OAuth2User;
import com.telralix.nexus.oauth2.persist.internal.OAuth2UserStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.security.config.SecurityConfigurationSource;
import org.sonatype.nexus.security.user.AbstractUserManager;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserSearchCriteria;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Qualifier("OAuth2")
@Singleton
@Conditional(OAuth2WithoutAuth0UserManagement.class)
@ConditionalOnEdition(pro = true, cloud = true)
public class OAuth2UserManager
    extends AbstractUserManager
{
  private final SecurityConfigurationSource securityConfigurationSource;

  private final OAuth2UserStore oAuth2UserStore;

  @Inject
  public OAuth2UserManager(
      final EventManager eventManager,
      final OAuth2UserStore oAuth2UserStore,
      final SecurityConfigurationSource securityConfigurationSource)
  {
    super(eventManager);
    this.oAuth2UserStore = Preconditions.checkNotNull(oAuth2UserStore);
    this.securityConfigurationSource = Preconditions.checkNotNull(securityConfigurationSource);
  }

  @Override
  public String getSource() {
    return "OAuth2";
  }

  @Override
  public String getAuthenticationRealmName() {
    // Must match OAuth2Realm.getName, which returns the same literal.
    return "OAuth2Realm";
  }

  @Override
  public boolean supportsWrite() {
    // Accounts are created and updated only by the realm at login, so write operations are
    // refused.
    return false;
  }

  @Override
  public Set<User> listUsers() {
    return oAuth2UserStore.list().stream().map(OAuth2User::toUser).collect(Collectors.toSet());
  }

  @Override
  public Set<String> listUserIds() {
    // Builds full User objects through listUsers and keeps only their ids.
    return listUsers().stream().map(User::getUserId).collect(Collectors.toSet());
  }

  @Override
  public User doAddUser(User user, String password) {
    throw new UnsupportedOperationException("OAuth2 users can't be added");
  }

  @Override
  public User doUpdateUser(User user) {
    throw new UnsupportedOperationException("OAuth2 users can't be updated");
  }

  @Override
  public User doDeleteUser(String userId) throws UserNotFoundException {
    User existing = getUser(userId); // throws if non existent

    // The role mapping is removed under the OAuth2 source before the entity is deleted. Neither
    // step runs for an unknown id, because getUser throws first.
    securityConfigurationSource.getConfiguration().removeUserRoleMapping(userId, "OAuth2");
    oAuth2UserStore.deleteUser(userId);
    return existing;
  }

  @Override
  public Set<User> searchUsers(UserSearchCriteria criteria) {
    // Filtering is delegated to the store; results are converted the same way as in listUsers.
    return oAuth2UserStore.searchUsers(criteria).stream().map(OAuth2User::toUser).collect(Collectors.toSet());
  }

  @Override
  public User getUser(String userId) throws UserNotFoundException {
    OAuth2User oAuth2User = oAuth2UserStore.getUser(userId);
    if (oAuth2User == null) {
      throw new UserNotFoundException(userId);
    }
    return oAuth2User.toUser();
  }

  @Override
  public User getUser(String userId, Set<String> roleIds) throws UserNotFoundException {
    // The requested role ids are ignored; roles come only from the stored entity.
    return getUser(userId);
  }

  @Override
  public void changePassword(String userId, String newPassword) {
    throw new UnsupportedOperationException("OAuth2 users can't change passwords");
  }

  @Override
  public boolean isConfigured() {
    // Reports configured unconditionally.
    return true;
  }
}
