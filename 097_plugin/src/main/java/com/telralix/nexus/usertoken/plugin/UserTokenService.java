package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.lifecycle.Lifecycle;

/**
 * High-level service for user token management.
 */
public interface UserTokenService
    extends Lifecycle
{
  /**
   * Check if user tokens are enabled.
   */
  boolean isEnabled();

  /**
   * Enable/disable user tokens.
   */
  void setEnabled(boolean enabled);

  /**
   * Check if token expiration is enabled.
   */
  boolean isExpirationEnabled();

  /**
   * Enable/disable token expiration.
   */
  void setExpirationEnabled(boolean enabled);

  /**
   * Get token expiration in days (only returns value if expiration is enabled).
   */
  Optional<Integer> getExpirationDays();

  /**
   * Calculate the expiration timestamp for a new token based on current expiration settings.
   */
  Optional<Long> calculateExpirationTimestamp();

  /**
   * Set token expiration in days.
   */
  void setExpirationDays(int expirationDays);

  /**
   * Encoding strategy used by all user-tokens.
   */
  EncodingStrategy getEncodingStrategy();

  /**
   * Number of user-tokens which are stored.
   */
  int getRecordCount();

  /**
   * Check if the configuration indicates that content is protected.
   */
  boolean isProtectContent();

  /**
   * Set if the configuration indicates that content is protected.
   */
  void setProtectContent(boolean protectContent);

  /**
   * Get current user-token for user.
   * Lookup record using provided current user's #principals and specified local user-id, null if not found.
   */
  UserTokenRecord get(String realm, String userId);

  /**
   * Lookup current record using given user-token in users #principals, null if not found.
   */
  UserTokenRecord getByUserToken(UserToken token);

  /**
   * Ensure record exists for current user principals, creating if require.
   */
  UserTokenRecord current(boolean create);

  /**
   * Create a new current record using given current user #principals.
   * Fails if user already has an existing current record.
   */
  UserTokenRecord create(PrincipalCollection principals);

  /**
   * Create a new current record using given #principals with admin tracking.
   * Fails if user already has an existing current record.
   */
  UserTokenRecord create(PrincipalCollection principals, String createdByUserId, String createdByRealm);

  /**
   * Insert a user token record with the given information.
   * Throws DuplicateUserTokenException if record already exists and replace is false.
   */
  void insert(UserTokenRecordXO record, boolean replace) throws DuplicateUserTokenException;

  /**
   * Lookup all user-token records older than given date.
   */
  List<UserTokenRecord> get(Date lastUpdated);

  /**
   * Remove current user-token for user. Fails if no existing current record found.
   */
  void remove(final String realm, final String userId);

  /**
   * Remove all the current user tokens for a list of users.
   */
  void remove(final String realm, final Set<String> userIds);

  /**
   * Remove current user-tokens for user. This is idempotent.
   */
  void remove(PrincipalCollection principals);

  /**
   * Remove all user tokens from the store.
   */
  void removeAll();

  /**
   * Remove all user tokens with invalid encoding.
   */
  void removeInvalid();

  /**
   * Removes user tokens that no longer have an associated user in configured security realms
   * or exceeded expiration date when token expiration is enabled.
   */
  void cleanup();

  /**
   * Check if token is expired based on expiration settings.
   */
  boolean isExpired(UserTokenRecord record);

  /**
   * Creates a new instance of {@link UserTokenRecord}.
   */
  UserTokenRecord create();

  /**
   * Lists user tokens with optional filtering and pagination.
   *
   * @param realm Filter by user realm (optional)
   * @param userId Filter by user ID (optional)
   * @param includeExpired Whether to include expired tokens
   * @param skip Number of items to skip for pagination
   * @param limit Maximum number of items to return
   * @return List of user token records
   */
  List<UserTokenRecord> list(String realm, String userId, boolean includeExpired, int skip, int limit);

  /**
   * Counts user tokens with optional filtering.
   *
   * @param realm Filter by user realm (optional)
   * @param userId Filter by user ID (optional)
   * @param includeExpired Whether to include expired tokens
   * @return Total count of matching user tokens
   */
  int count(String realm, String userId, boolean includeExpired);
}
