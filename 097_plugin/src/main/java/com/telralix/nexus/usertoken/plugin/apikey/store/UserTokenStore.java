package com.telralix.nexus.usertoken.plugin.apikey.store;

import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * Storage for encoded user tokens.
 */
public interface UserTokenStore
{
  /**
   * Add the given record.
   */
  void add(UserTokenRecord record) throws DuplicateUserTokenException;

  /**
   * Add the given record with creator information.
   */
  default void add(final UserTokenRecord record, final String creatorUserId, final String creatorRealm) throws DuplicateUserTokenException {
    // Default implementation ignores creator info parameters
    add(record);
  }

  /**
   * Add or replace the given record.
   */
  void addOrReplace(UserTokenRecord record);

  /**
   * Add or replace the given record with creator information.
   */
  default void addOrReplace(final UserTokenRecord record, final String creatorUserId, final String creatorRealm) {
    // Default implementation ignores creator info parameters
    addOrReplace(record);
  }

  /**
   * Remove the record identified by the given user name and realm.
   *
   * @return number of deleted records
   */
  int remove(String userName, String realm);

  /**
   * Remove records identified by the given user name and realms.
   *
   * @return number of deleted records
   */
  int remove(String userName, Set<String> realms);

  /**
   * Remove the records identified by the given principals.
   *
   * @return number of deleted records
   */
  int remove(PrincipalCollection principal);

  /**
   * Get the record identified by the given user name and realm.
   */
  UserTokenRecord get(String userName, String realm);

  /**
   * Get the record identified by the given principals.
   */
  UserTokenRecord get(PrincipalCollection principal);

  /**
   * Get the records created after since.
   */
  List<UserTokenRecord> get(OffsetDateTime createdSince);

  /**
   * Get all stored records.
   */
  Collection<UserTokenRecord> records();

  /**
   * Reset all stored records.
   *
   * @return number of deleted records
   */
  int clear();

  /**
   * @return Number of stored records.
   */
  int size();

  /**
   * Create a new record for the given user name and user token value.
   */
  default UserTokenRecord newUserTokenRecord(final PrincipalCollection principal, final UserToken userToken) {
    // Stamps the record with the current time in the system default offset. Implementations may
    // override this, as UserTokenStoreImpl does, so the creation time can come from elsewhere.
    return newUserTokenRecord(principal, userToken, OffsetDateTime.now());
  }

  /**
   * Create a new record for the given user name and user token value and created date.
   */
  UserTokenRecord newUserTokenRecord(PrincipalCollection principal, final UserToken userToken,
                                     final OffsetDateTime created);

  /**
   * Create a new record with creator information.
   */
  default UserTokenRecord newUserTokenRecordWithCreator(final PrincipalCollection principal,
                                                        final UserToken userToken,
                                                        final String creatorUserId,
                                                        final String creatorRealm) {
    // Default implementation ignores creator parameters
    return newUserTokenRecord(principal, userToken, OffsetDateTime.now());
  }

  /**
   * Get record for the given user token value.
   */
  UserTokenRecord getByUserToken(UserToken userToken);

  /**
   * Removes records which were updated before the given expiration
   */
  int remove(OffsetDateTime expiration);

  /**
   * Updates username attached to the realm for the specified user token
   */
  void update(UserTokenRecord userTokenRecord, PrincipalCollection principal);

  /**
   * Returns a paginated collection of user token records.
   *
   * @param page     the page number to return
   * @param pageSize the size of the page to return
   * @return a paginated collection of user token records
   */
  Collection<UserTokenRecord> recordsPaginated(int page, int pageSize);

  /**
   * Returns a filtered paginated collection of user token records.
   *
   * @param realm    realm to filter on
   * @param username username to filter on
   * @param skip     number of records to skip for pagination
   * @param limit    maximum number of records to return
   * @return a filtered paginated collection of user token records
   */
  Collection<UserTokenRecord> recordsFiltered(String realm, String username, int skip, int limit);

  /**
   * Returns the count of filtered user token records.
   *
   * @param realm    realm to filter on
   * @param username username to filter on
   * @return the count of filtered user token records
   */
  int countFiltered(String realm, String username);
}
