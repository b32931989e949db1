/*
 * Keeps user-token records in memory in two hash maps, one keyed by user name and one by name
 * code, which add and remove keep in step. Every read takes the shared read lock and every change
 * takes the write lock, so readers never see one map updated without the other. Both lookup
 * methods search by user name first and then by name code, and throw RecordNotFoundException when
 * neither matches.
 */
package com.telralix.nexus.usertoken.plugin.store;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

/**
 * Transient (in-memory) implementation of {@link UserTokenStore}.
 *
 * <p/>
 *
 * All operations are synchronized via a shared RW lock, there is no finer grained locking.
 *
 */
@Named
@Singleton
public class TransientUserTokenStore
    extends LifecycleSupport
    implements UserTokenStore
{
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Primary index by user name; contains, get, size and records read only this map.
   */
  private final Map<String, UserTokenRecord> recordsByUserName = Maps.newHashMap();

  /**
   * Second index of the same records under their name codes, used by the duplicate check in add
   * and by lookup.
   */
  private final Map<String, UserTokenRecord> recordsByNameCode = Maps.newHashMap();

  @Override
  public void add(final UserTokenRecord record) throws DuplicateNameCodeException {
    checkNotNull(record);

    UserToken userToken = record.getUserToken();
    String userName = record.getUserName();
    String nameCode = userToken.getNameCode();

    lock.writeLock().lock();
    try {
      // The name-code check runs before the user-name check, so a record clashing on both gets
      // DuplicateNameCodeException rather than IllegalStateException; neither map is changed when
      // either check fails.
      if (recordsByNameCode.containsKey(nameCode)) {
        throw new DuplicateNameCodeException(nameCode);
      }

      checkState(!recordsByUserName.containsKey(userName), "Record for user-name '%s' already exists", userName);

      recordsByUserName.put(record.getUserName(), record);
      recordsByNameCode.put(nameCode, record);
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public void remove(final String userName) {
    checkNotNull(userName);

    lock.writeLock().lock();
    try {
      UserTokenRecord record = recordsByUserName.remove(userName);
      if (record != null) {
        // The name-code entry is found through the record removed by user name; an unknown user
        // name leaves both maps untouched.
        recordsByNameCode.remove(record.getNameCode());
      }
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public boolean contains(final String userName) {
    checkNotNull(userName);

    lock.readLock().lock();
    try {
      return recordsByUserName.containsKey(userName);
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public UserTokenRecord get(final String userName) {
    checkNotNull(userName);

    lock.readLock().lock();
    try {
      return recordsByUserName.get(userName);
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public void clear() {
    lock.writeLock().lock();
    try {
      recordsByUserName.clear();
      recordsByNameCode.clear();
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public int size() {
    lock.readLock().lock();
    try {
      return recordsByUserName.size();
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public Collection<UserTokenRecord> records() {
    lock.readLock().lock();
    try {
      // Copied while the read lock is held, so the caller gets a snapshot that later adds or
      // removes do not change.
      return ImmutableSet.copyOf(recordsByUserName.values());
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public UserTokenRecord lookup(final String principal, final boolean allowUserName)
      throws RecordNotFoundException
  {
    checkNotNull(principal);

    lock.readLock().lock();
    try {
      UserTokenRecord record = null;
      // A user-name match wins: if principal is one user's name and another user's name code, the
      // first user's record is returned.
      if (allowUserName) {
        record = recordsByUserName.get(principal);
      }
      if (record == null) {
        record = recordsByNameCode.get(principal);
      }
      if (record == null) {
        // Reached when neither map matches, including when allowUserName is false and only the
        // user-name map would have matched.
        throw new RecordNotFoundException(principal);
      }
      return record;
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public UserTokenRecord lookup(final String userNameOrCode)
      throws RecordNotFoundException
  {
    return lookup(userNameOrCode, true);
  }
}
