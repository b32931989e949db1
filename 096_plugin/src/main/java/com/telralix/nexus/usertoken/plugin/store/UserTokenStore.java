package com.telralix.nexus.usertoken.plugin.store;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;

import java.util.Collection;

import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Store for user-tokens.
 *
 */
public interface UserTokenStore
    extends Lifecycle
{
  /**
   * Adds a record to the store.
   *
   * @throws DuplicateNameCodeException if the records name-code is not unique
   */
  void add(UserTokenRecord record) throws DuplicateNameCodeException;

  /**
   * Removes a record with a given user-name.
   */
  void remove(String userName);

  /**
   * Check if this store contains a record for the given user-name.
   */
  boolean contains(String userName);

  /**
   * Returns the record for the given user-name.
   */
  UserTokenRecord get(String userName);

  /**
   * Removes all records.
   */
  void clear();

  /**
   * Returns the number of records in the store.
   */
  int size();

  /**
   * Returns an immutable snapshot of all user-token records in this store.
   *
   * The records will be returned in no guaranteed order.
   */
  Collection<UserTokenRecord> records();

  /**
   * Attempts to find a record for a given user-name or name-code.
   *
   * @throws RecordNotFoundException Thrown if neither user-name or name-code matches a record.
   */
  UserTokenRecord lookup(String principal, boolean allowUserName)
      throws RecordNotFoundException;

  /**
   * Attempts to find a record for a given user-name or name-code.
   *
   * @param principal A user-name or name-code to search for a record with.
   * @throws RecordNotFoundException Thrown if neither user-name or name-code matches a record.
   */
  UserTokenRecord lookup(String principal)
      throws RecordNotFoundException;
}
