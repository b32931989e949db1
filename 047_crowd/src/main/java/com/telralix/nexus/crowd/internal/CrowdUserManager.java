/*
 * Exposes Crowd users as a security user source. Reads, searches and writes go through the Crowd
 * client, and Crowd group memberships are mapped to roles whose source is SOURCE. Single-user
 * lookups pass through a lazily created JCache keyed by user id, whose entries expire a fixed time
 * after creation; updates and deletes evict the affected entry so the next getUser reloads it from
 * Crowd. Searches and listings return empty sets when Crowd is disabled or the call fails.
 * Single-user operations instead map Crowd's not-found to UserNotFoundException and lookup or
 * operation failures to UserNotFoundTransientException.
 */
package com.telralix.nexus.crowd.internal;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.integration.rest.entity.UserEntity;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.crowd.Crowd;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.cache.Cache;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.enterprise.inject.Typed;

import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.cache.CacheHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.AbstractUserManager;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserNotFoundTransientException;
import org.sonatype.nexus.security.user.UserSearchCriteria;
import org.sonatype.nexus.security.user.UserStatus;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@ConditionalOnEdition(pro = true)
@Qualifier(CrowdRealm.NAME)
@Typed(UserManager.class)
@Singleton
public class CrowdUserManager
    extends AbstractUserManager
{
  /**
   * Equals the realm name; it tags every converted user and selects which incoming roles are
   * treated as Crowd groups.
   */
  protected final static String SOURCE = CrowdRealm.NAME;

  private static final String USER_CACHE_KEY = "CrowdUserManager";

  /**
   * These Crowd search property names ("name", "email") are used by asSearchRestriction.
   */
  private static final Property<String> USERNAME = new PropertyImpl<String>("name", String.class);

  private static final Property<String> EMAIL = new PropertyImpl<String>("email", String.class);

  private final Crowd crowd;

  /**
   * Caps the result count of user searches (default 500); listUserIds is not subject to this cap.
   */
  private final int maxSearchResults;

  private final CacheHelper cacheHelper;

  private final Duration userCacheTimeout;

  /**
   * Stays null until the first getUserCache call creates it.
   */
  private Cache<String, User> userCache;

  @Inject
  public CrowdUserManager(final EventManager eventManager,
                          final Crowd crowd,
                          @Value("${nexus.crowd.search.maxResults:500}") int maxSearchResults,
                          final CacheHelper cacheHelper,
                          @Value("${nexus.shiro.cache.defaultTimeToLive:2m}") Time userCacheTimeout)
  {
    super(eventManager);
    this.crowd = checkNotNull(crowd);
    this.maxSearchResults = maxSearchResults;
    this.cacheHelper = cacheHelper;
    // Converts the configured Time to a JCache Duration, so the default "2m" becomes
    // Duration(MINUTES, 2).
    this.userCacheTimeout = new Duration(userCacheTimeout.getUnit(), userCacheTimeout.getValue());
  }

  @Override
  public String getAuthenticationRealmName() {
    return CrowdRealm.NAME;
  }

  @Override
  public String getSource() {
    return SOURCE;
  }

  @Override
  public boolean supportsWrite() {
    return true;
  }

  @Override
  public User getUser(final String userId) throws UserNotFoundException {
    // Serves from the cache when possible, so a user's roles can be up to one cache lifetime
    // stale.
    return maybeGetUserFromCache(userId);
  }

  @Override
  public User getUser(final String userId, final Set<String> roleIds) throws UserNotFoundException {
    // The role ids are ignored; the returned user always carries its Crowd groups.
    return getUser(userId);
  }

  @Override
  public User doAddUser(final User user, final String password) {
    try {
      // Creates the user with its password first; only roles whose source is SOURCE are then added
      // as group memberships, and roles from other sources are skipped.
      crowd.client().addUser(convert(user), new PasswordCredential(password));

      for (RoleIdentifier roleIdentifier : user.getRoles()) {
        if (roleIdentifier.getSource().equals(SOURCE)) {
          crowd.client().addUserToGroup(user.getUserId(), roleIdentifier.getRoleId());
        }
      }

      // Reloads through getUser, which fetches the user with its groups from Crowd and caches it.
      return getUser(user.getUserId());
    }
    catch (Exception e) {
      // Any failure, including one after the Crowd user was already created, is logged and wrapped
      // in a RuntimeException.
      CrowdRealm.logError(log, "Failed to create Crowd user " + user.getUserId(), e);
      throw new RuntimeException("Failed to create Crowd user " + user.getUserId(), e);
    }
  }

  @Override
  public User doUpdateUser(final User user) throws UserNotFoundException {
    try {
      // The profile is updated before memberships are reconciled, so a later failure leaves the
      // new profile with the old groups.
      crowd.client().updateUser(convert(user));

      // If the lookup fails the update stops before any membership is changed.
      final Set<RoleIdentifier> oldRoles = getRoles(user.getUserId());

      // Null roles and roles from other sources are dropped, so only Crowd groups take part in the
      // comparison.
      Set<RoleIdentifier> newRoles = user.getRoles().stream()
          .filter(Objects::nonNull)
          .filter(role -> getSource().equals(role.getSource()))
          .collect(Collectors.toSet());

      // For example, old groups {a, b} and new groups {b, c} remove the user from a and then add
      // them to c; b is left untouched.
      for (RoleIdentifier roleIdentifier : Sets.difference(oldRoles, newRoles)) {
        crowd.client().removeUserFromGroup(user.getUserId(), roleIdentifier.getRoleId());
      }

      for (RoleIdentifier roleIdentifier : Sets.difference(newRoles, oldRoles)) {
        crowd.client().addUserToGroup(user.getUserId(), roleIdentifier.getRoleId());
      }

      // Eviction must come before the reload, otherwise getUser would return the cached pre-update
      // user.
      getUserCache().remove(user.getUserId());

      return getUser(user.getUserId());
    }
    catch (com.atlassian.crowd.exception.UserNotFoundException e) {
      throw new UserNotFoundException(user.getUserId(), e.getMessage(), e);
    }
    catch (OperationFailedException e) {
      CrowdRealm.logWarning(log, "Unable to update Crowd user " + user.getUserId(), e);
      throw new UserNotFoundTransientException(user.getUserId(), e.getMessage(), e);
    }
    catch (UserNotFoundException e) {
      // A UserNotFoundException from the final getUser is rethrown as is, instead of being wrapped
      // by the generic handler below.
      throw e;
    }
    catch (Exception e) {
      CrowdRealm.logError(log, "Failed to update Crowd user " + user.getUserId(), e);
      throw new RuntimeException("Failed to update Crowd user " + user.getUserId(), e);
    }
  }

  @Override
  public User doDeleteUser(final String userId) throws UserNotFoundException {
    try {
      // Loading the user first provides the details to return after removal, and fails early when
      // the user does not exist.
      User user = getUser(userId);

      crowd.client().removeUser(userId);

      // Evicts the cached entry so a later getUser asks Crowd and reports the user as not found.
      getUserCache().remove(userId);

      return user;
    }
    catch (com.atlassian.crowd.exception.UserNotFoundException e) {
      throw new UserNotFoundException(userId, e.getMessage(), e);
    }
    catch (OperationFailedException e) {
      CrowdRealm.logWarning(log, "Unable to remove Crowd user " + userId, e);
      throw new UserNotFoundTransientException(userId, e.getMessage(), e);
    }
    catch (Exception e) {
      CrowdRealm.logError(log, "Unable to remove Crowd user " + userId, e);
      // All remaining failures, including a not-found from the initial lookup, are logged at error
      // level and reported as UserNotFoundException.
      throw new UserNotFoundException(userId, e.getMessage(), e);
    }
  }

  @Override
  public void changePassword(final String userId, final String newPassword) throws UserNotFoundException {
    try {
      // Failures are mapped the same way as in doUpdateUser: not-found is reported as such,
      // operation failures as transient.
      crowd.client().updateUserCredential(userId, newPassword);
    }
    catch (com.atlassian.crowd.exception.UserNotFoundException e) {
      throw new UserNotFoundException(userId, e.getMessage(), e);
    }
    catch (OperationFailedException e) {
      CrowdRealm.logWarning(log, "Unable to update credentials of Crowd user " + userId, e);
      throw new UserNotFoundTransientException(userId, e.getMessage(), e);
    }
    catch (Exception e) {
      CrowdRealm.logError(log, "Failed to update credentials of user " + userId, e);
      throw new RuntimeException("Failed to update credentials of Crowd user " + userId, e);
    }
  }

  @Override
  public Set<String> listUserIds() {
    if (!isConfigured()) {
      // avoid consulting the server when Crowd is disabled.
      log.debug("Crowd not configured, returning empty user ID set");
      return Collections.emptySet();
    }

    try {
      // Requests every user name without a limit, unlike the capped user searches.
      return Sets.newHashSet(crowd.client().searchUserNames(allUsers(), 0, Integer.MAX_VALUE));
    }
    catch (Exception e) {
      CrowdRealm.logWarning(log, "Failed to retrieve Crowd users", e);
      return Collections.emptySet();
    }
  }

  @Override
  public Set<User> listUsers() {
    // Lists users without their roles, capped at maxSearchResults.
    return searchUsers(allUsers(), false);
  }

  @Override
  public Set<User> searchUsers(final UserSearchCriteria criteria) {
    // Roles cost one extra Crowd call per user, so they are fetched only for searches that name a
    // user id.
    final boolean fetchRoles = criteria.getUserId() != null; // fetchRoles for a single user only
    if (criteria.getSource() != null && !getSource().equals(criteria.getSource())) {
      return Collections.emptySet();
    }
    // Crowd narrows the results by user-id prefix and exact email, and the inherited in-memory
    // filter is then applied to those results using the full criteria.
    return filterListInMemory(searchUsers(asSearchRestriction(criteria), fetchRoles), criteria);
  }

  @Override
  public boolean isConfigured() {
    return crowd.isEnabled();
  }

  private User maybeGetUserFromCache(final String userId) throws UserNotFoundException {
    Cache<String, User> cache = getUserCache();

    // A miss loads the user from Crowd and caches it; a failed lookup throws instead of returning,
    // so null is never stored.
    User user = cache.get(userId);
    if (user == null) {
      user = getUserFromCrowdServer(userId);
      cache.put(userId, user);
    }
    return user;
  }

  /**
   * Attempts to fetch a user from the Crowd server.
   *
   * @throws UserNotFoundException If the user does not exist on the configured server.
   */
  private User getUserFromCrowdServer(final String userId) throws UserNotFoundException {
    try {
      com.atlassian.crowd.model.user.User user = crowd.client().getUser(userId);
      // Cached users include their roles; a role lookup failure is caught below and surfaces as a
      // transient not-found.
      return convertWithRoles(user);
    }
    catch (com.atlassian.crowd.exception.UserNotFoundException e) {
      throw new UserNotFoundException(userId, e.getMessage(), e);
    }
    catch (Exception e) {
      CrowdRealm.logWarning(log, "Unable to look up Crowd user " + userId, e);
      throw new UserNotFoundTransientException(userId, e.getMessage(), e);
    }
  }

  private Cache<String, User> getUserCache() {
    if (userCache == null) {
      userCache = cacheHelper
          .maybeCreateCache(USER_CACHE_KEY, CreatedExpiryPolicy.factoryOf(userCacheTimeout));
    }

    return userCache;
  }

  /**
   * Use the following method to search for users on the Crowd server and return {@link User} objects.
   */
  private Set<User> searchUsers(final SearchRestriction restriction, final boolean fetchRoles) {
    if (!isConfigured()) {
      log.debug("Crowd not configured, returning empty user set");
      return Collections.emptySet();
    }
    try {
      // Returns at most maxSearchResults users, starting at index 0.
      Iterable<com.atlassian.crowd.model.user.User> crowdUsers =
          crowd.client().searchUsers(restriction, 0, maxSearchResults);

      // Iterables.transform is lazy, so the conversion, including any role lookups, runs while the
      // set is filled inside this try; a failure there yields an empty set.
      return Sets.newHashSet(Iterables.transform(crowdUsers, new Function<com.atlassian.crowd.model.user.User, User>()
      {
        @Override
        @Nullable
        public User apply(@Nullable final com.atlassian.crowd.model.user.User input) {
          // A null Crowd user becomes a null element in the result instead of causing an
          // exception.
          if (input == null) {
            return null;
          }
          return fetchRoles ? convertWithRoles(input) : convert(input);
        }
      }));
    }
    catch (Exception e) {
      CrowdRealm.logWarning(log, "Failed to retrieve Crowd users", e);
      return Collections.emptySet();
    }
  }

  private SearchRestriction allUsers() {
    // With no criteria there are no restrictions, which produces the match-all null restriction.
    return asSearchRestriction(null);
  }

  private SearchRestriction asSearchRestriction(final UserSearchCriteria criteria) {
    List<SearchRestriction> restrictions = Lists.newArrayList();
    if (criteria != null) {
      if (!Strings2.isEmpty(criteria.getUserId())) {
        // Matches user ids by prefix, so "jo" finds both "john" and "joan", while emails must
        // match exactly.
        restrictions.add(new TermRestriction<>(USERNAME, MatchMode.STARTS_WITH, criteria.getUserId()));
      }
      if (!Strings2.isEmpty(criteria.getEmail())) {
        restrictions.add(new TermRestriction<>(EMAIL, MatchMode.EXACTLY_MATCHES, criteria.getEmail()));
      }
    }

    // Zero restrictions match everyone, a single restriction is used as is, and two are combined
    // with AND.
    if (restrictions.isEmpty()) {
      return NullRestrictionImpl.INSTANCE;
    }
    else if (restrictions.size() == 1) {
      return restrictions.get(0);
    }
    else {
      // TODO: what to do with criteria.getOneOfRoleIds()?
      return Combine.allOf(restrictions);
    }
  }

  private Set<RoleIdentifier> getRoles(String userId) {
    try {
      // Nested lookup returns both direct groups and groups inherited through group nesting, with
      // no limit on the count.
      List<String> groupsForUser = crowd.client().getNamesOfGroupsForNestedUser(userId, 0, Integer.MAX_VALUE);

      return Sets.newHashSet(Iterables.transform(groupsForUser, new Function<String, RoleIdentifier>()
      {
        @Override
        public RoleIdentifier apply(final String groupId) {
          // Each group name becomes the role id, and the role's source is this manager's source.
          return new RoleIdentifier(getSource(), groupId);
        }
      }));
    }
    catch (Exception e) {
      CrowdRealm.logWarning(log, "Unable to look roles for user " + userId, e);
      // On failure an exception is thrown, so no user is built or diffed with missing roles.
      throw new RuntimeException("Unable to look roles for user " + userId, e);
    }
  }

  private User convert(com.atlassian.crowd.model.user.User crowdUser) {
    // Builds a user without roles; Crowd's active flag maps to the active or disabled status.
    User user = new User();
    user.setUserId(crowdUser.getName());
    user.setFirstName(crowdUser.getFirstName());
    user.setLastName(crowdUser.getLastName());
    user.setEmailAddress(crowdUser.getEmailAddress());
    user.setStatus(crowdUser.isActive() ? UserStatus.active : UserStatus.disabled);
    user.setSource(SOURCE);
    return user;
  }

  @VisibleForTesting
  User convertWithRoles(com.atlassian.crowd.model.user.User crowdUser) {
    User user = convert(crowdUser);
    user.setRoles(getRoles(user.getUserId()));
    return user;
  }

  private com.atlassian.crowd.model.user.User convert(User user) {
    // The display name joins first and last name with a space, for example "Ada" and "Lovelace"
    // giving "Ada Lovelace".
    return new UserEntity(
        user.getUserId(),
        user.getFirstName(),
        user.getLastName(),
        user.getFirstName() + " " + user.getLastName(),
        user.getEmailAddress(),
        null,
        user.getStatus().isActive()
    );
  }
}
