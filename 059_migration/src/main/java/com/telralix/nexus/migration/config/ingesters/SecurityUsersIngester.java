package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.sonatype.nexus.security.config.CUser;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Ingester for security configuration.
 * This allows restoring the users.
 */
@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(SecurityUsersIngester.NAME)
@Singleton
public class SecurityUsersIngester
    extends ConfigurationIngesterSupport
{
  public static final String NAME = "security.users";

  @VisibleForTesting
  public record UserXO(String id, String firstName, String lastName, String email, String status, String password) {
  }

  /**
   * Querying a users endpoint returns a json object like this.
   * [
   *  {
   *    "id": "user1",
   *    "firstName": "User",
   *    "lastName": "One",
   *    "password": "...",
   *    "email": "...",
   *    "status": "active"
   *  },
   *  ...
   * ]
   */
  @VisibleForTesting
  public interface SecurityUsersEndpoint
      extends Endpoint<List<UserXO>>
  {
  }

  @VisibleForTesting
  protected static final String ADMIN_USER_ID = "admin"; //Not to be uninstalled

  private final SecurityConfigurationManager configurationManager;

  @Inject
  public SecurityUsersIngester(final SecurityConfigurationManager configurationManager) {
    this.configurationManager = checkNotNull(configurationManager);
  }

  @Override
  public void ingest() {
    // This list is treated as the complete set of users. Any local user missing from it, other
    // than admin, is deleted below.
    List<UserXO> users = this.get(SecurityUsersEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));
    Set<String> ingestedUserIds = new HashSet<>();
    for (UserXO user : users) {
      String userId = user.id();
      // The id is recorded before the update or create, so a listed user is never treated as
      // stale. When an id appears twice, the later entry is applied as an update over the earlier
      // one.
      ingestedUserIds.add(userId);
      try { //try to update user
        CUser secUser = configurationManager.readUser(userId);
        //Update specific user fields (null values where not provided will not cause an issue)
        secUser.setFirstName(user.firstName());
        secUser.setLastName(user.lastName());
        secUser.setEmail(user.email());
        // Admin keeps its local status and password. Only its name and email are taken from the
        // fetched data.
        if (!ADMIN_USER_ID.equals(userId)) {
          secUser.setStatus(user.status());
          secUser.setPassword(user.password());
        } //Special private handling for the admin account.
        configurationManager.updateUser(secUser);
      }
      catch (UserNotFoundException e) { //not already present, create user
        // On create every field is applied, admin included, because no local account exists to
        // preserve.
        CUser secUser = configurationManager.newUser();
        //Create new user data
        secUser.setId(userId);
        secUser.setFirstName(user.firstName());
        secUser.setLastName(user.lastName());
        secUser.setEmail(user.email());
        secUser.setStatus(user.status());
        secUser.setPassword(user.password());
        // New users are created with an empty role set.
        configurationManager.createUser(secUser, new HashSet<>());
      }
    }
    //Clean up stale users that we had installed previously but that did not stay in the new
    //configuration we ingested. (Never delete the admin user)
    configurationManager.listUsers().stream()
        .filter(existingUser -> !ADMIN_USER_ID.equals(existingUser.getId()))
        .filter(existingUser -> !ingestedUserIds.contains(existingUser.getId()))
        .forEach(user -> {
          // Each deletion is independent. A user that has already gone is only logged and does not
          // stop the cleanup.
          try {
            configurationManager.deleteUser(user.getId());
          }
          catch (UserNotFoundException e) {
            //Very unlikely but it just that somehow the user got deleted already before this code runs so nothing to do.
            log.error("failed to delete user with id {}, user does not exists", user.getId());
          }
        });
  }
}
