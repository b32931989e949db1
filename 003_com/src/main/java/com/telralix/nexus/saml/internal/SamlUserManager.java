package com.telralix.nexus.saml.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;
import com.telralix.nexus.saml.persist.entity.SamlUser;
import com.telralix.nexus.saml.persist.internal.SamlUserStore;
import com.telralix.nexus.saml.persist.internal.SamlUserUtil;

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
import org.sonatype.nexus.security.user.UserStatus;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.stereotype.Component;

/*
 * The UserManager responsible for managing SAML users.
 * User entries are created from principals received from SAML.
 */
@Singleton
@Component
@ConditionalOnEdition(pro = true)
@Qualifier("SAML")
public class SamlUserManager
        extends AbstractUserManager
{
  SecurityConfigurationSource securityConfigurationSource;
  private final SamlConfigurationManager samlConfigurationManager;

  private final SamlUserStore samlUserStore;

  private final SamlPrincipalUtil samlPrincipalUtil;

  @Inject
  public SamlUserManager(
          final EventManager eventManager,
          final SamlConfigurationManager samlConfigurationManager,
          final SamlUserStore samlUserStore,
          final SamlPrincipalUtil samlPrincipalUtil,
          final SecurityConfigurationSource securityConfigurationSource) {
    super(eventManager);
    this.samlConfigurationManager = Preconditions.checkNotNull(samlConfigurationManager);
    this.samlUserStore = Preconditions.checkNotNull(samlUserStore);
    this.samlPrincipalUtil = Preconditions.checkNotNull(samlPrincipalUtil);
    this.securityConfigurationSource = Preconditions.checkNotNull(securityConfigurationSource);
  }

  @Override
  public String getSource() {
    // Must match the role source "SAML" used in SamlRealm and in doDeleteUser's mapping removal.
    return "SAML";
  }

  @Override
  public String getAuthenticationRealmName() {
    // Must match the name set by SamlRealm.setName.
    return "SamlRealm";
  }

  /**
   * Users from SAML are read only
   */
  @Override
  public boolean supportsWrite() {
    return false;
  }

  /**
   * List all users, regardless of status.
   */
  @Override
  public Set<User> listUsers() {
    // Results are collected into a set, so users whose User objects are equal collapse into one
    // entry.
    return samlUserStore.list().stream()
            .map(SamlUser::toUser)
            .collect(Collectors.toSet());
  }

  /**
   * List all userIds, regardless of status.
   */
  @Override
  public Set<String> listUserIds() {
    return samlUserStore.listUserIds();
  }

  /*
   * Used to add users from SAML.
   * In this case, we dont care about the initial password that is passed in.
   */
  @Override
  public User doAddUser(final User user, final String initialPassword) {
    // Adding is idempotent. An existing user is returned unchanged and the given user's data is
    // not applied.
    SamlUser foundSamlUser = samlUserStore.getUser(user.getUserId());
    if (foundSamlUser != null) {
      log.debug("User already exists with user ID: {}. Not adding.", foundSamlUser.getId());
      return foundSamlUser.toUser();
    }

    // The initial password is not used anywhere in the new entity.
    SamlUser newSamlUser = SamlUserUtil.userToSamlUser(user, samlUserStore.newEntity());

    samlUserStore.create(newSamlUser);
    log.debug("Created new user with user ID {}", user.getUserId());

    return user;
  }

  /**
   * SamlUser has internal roles, so during the update roles should be preserved.
   */
  public User updateUser(Saml2AuthenticatedPrincipal samlPrincipal, final User user) {
    SamlConfiguration configuration = samlConfigurationManager.loadConfiguration();
    log.info("Update: {}", user.getUserId());
    SamlUser samlUser = samlUserStore.getUser(user.getUserId());
    log.info("Update--: {}", samlUser.getId());
    // Attributes are refreshed from the latest assertion. Roles are not taken from the stored
    // record but from the given user.
    samlPrincipalUtil.mapAttributes(samlPrincipal, configuration.getMapping(), samlUser);

    User updateUser = samlUser.toUser();
    updateUser.setRoles(user.getRoles());
    samlUserStore.update(updateUser);

    return updateUser;
  }

  @Override
  public User doDeleteUser(final String userId) throws UserNotFoundException {
    // Looking up first makes a missing user throw UserNotFoundException before any role mapping is
    // removed.
    User user = getUser(userId);

    // Role mappings for this user ID from the "SAML" source are cleared before the user entity is
    // deleted.
    securityConfigurationSource.getConfiguration().removeUserRoleMapping(userId, "SAML");

    samlUserStore.deleteUser(userId);

    return user;
  }

  /**
   * Search for users matching the provided search criteria.
   */
  @Override
  public Set<User> searchUsers(final UserSearchCriteria criteria) {
    return samlUserStore.searchUsers(criteria);
  }

  @Override
  public User getUser(final String userId) throws UserNotFoundException {
    SamlUser samlUser = samlUserStore.getUser(userId);
    if (samlUser == null) {
      throw new UserNotFoundException(userId);
    }
    return samlUser.toUser();
  }

  /**
   * Roles are stored with the SAML user, so the given role ids are ignored and the plain lookup is reused.
   */
  @Override
  public User getUser(final String userId, final Set<String> roleIds) throws UserNotFoundException {
    return getUser(userId);
  }

  /**
   * Since SamlUsers are mapped to Users, there is no password to change
   */
  @Override
  public void changePassword(final String userId, final String newPassword) {
    throw new UnsupportedOperationException("SAML users can't change passwords");
  }

  @Override
  public boolean isConfigured() {
    return samlConfigurationManager.isConfigured();
  }

  /**
   * Creates a new active user from a SAML principal, with roles taken from its groups.
   */
  public User addUser(final Saml2AuthenticatedPrincipal samlPrincipal) {
    SamlConfiguration configuration = samlConfigurationManager.loadConfiguration();

    SamlUser samlUser = samlUserStore.newEntity();
    // toNewSamlUser's result replaces the fresh entity, so the returned instance is the one
    // stored.
    samlUser = samlPrincipalUtil.toNewSamlUser(samlPrincipal, configuration.getMapping(), samlUser);
    // New users always start active, regardless of the assertion.
    samlUser.setStatus(UserStatus.active.name());
    samlUser.setRoles(samlPrincipalUtil.extractGroups(samlPrincipal, configuration.getMapping()));

    samlUserStore.create(samlUser);

    return samlUser.toUser();
  }

  /**
   * Used to update user from the API
   */
  @Override
  public User doUpdateUser(final User user) {
    log.debug("Updating SAML user from API: {}", user.getUserId());
    // The given user is stored as passed, with no attribute mapping from SAML.
    samlUserStore.update(user);
    return user;
  }
}
