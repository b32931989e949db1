/*
 * Keeps per-repository migration state (a generated token, a walked flag and a scan status) in the
 * database and mirrors it in in-memory maps. doStart loads those maps and doStop empties them.
 * Reads are answered from the maps, and writes update the map before the database. A changelog of
 * item changes is kept only in the database and is appended, browsed, counted and purged there.
 * Every operation except hasWalked calls ensureStarted, so doStart must have run first.
 */
package com.telralix.nexus.migrationagent.repository;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.ORID;
import com.telralix.nexus.migrationagent.MigrationAgentDatabase;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import lombok.SneakyThrows;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.util.io.AutoClosableIterable;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Default {@link RepositoryMigrationStore} implementation.
 *
 */
@Named
@Singleton
public class RepositoryMigrationStoreImpl
    extends LifecycleSupport
    implements RepositoryMigrationStore
{
  /**
   * Each operation acquires its own database handle and closes it before returning, except
   * changes, whose handle stays open with the returned iterable.
   */
  private final MigrationAgentDatabase database;

  // this is stored in both the database but is also cached in the following collections below

  private final Map<String, String> tokens = new ConcurrentHashMap<>();

  /**
   * Repository IDs whose walk has been recorded. hasWalked reads this set often, and walked adds
   * to it rarely, which suits a copy-on-write set.
   */
  private final Set<String> walked = new CopyOnWriteArraySet<>();

  private final Map<String, RepositoryScanStatus> scanStatus = new ConcurrentHashMap<>();

  @Inject
  public RepositoryMigrationStoreImpl(final MigrationAgentDatabase database) {
    this.database = checkNotNull(database);
  }

  @Override
  @SneakyThrows
  protected void doStart() throws Exception {
    // Schemas for both record types are prepared before any record is read.
    try (ODatabaseDocumentTx db = database.acquire()) {
      RepositoryRecord.prepareSchema(db);
      ChangeRecord.prepareSchema(db);

      // load any existing state from database into our collections
      try (AutoClosableIterable<RepositoryRecord> records = RepositoryRecord.browseAll(db)) {
        for (RepositoryRecord record : records) {
          // A record without a token leaves its repository out of the map, so the first token call
          // generates and persists one.
          if (record.getToken() != null) {
            tokens.put(record.getRepositoryId(), record.getToken());
          }
          if (record.getWalked()) {
            walked.add(record.getRepositoryId());
          }
          scanStatus.put(record.getRepositoryId(), record.getScanStatus());
        }
      }
    }
  }

  /**
   * After a stop the maps are empty, so hasWalked reports false for every repository until doStart
   * reloads them.
   */
  @Override
  protected void doStop() throws Exception {
    // reset our collections
    tokens.clear();
    walked.clear();
    scanStatus.clear();
  }

  //
  // Repository
  //

  @Override
  @SneakyThrows
  public synchronized String token(final Repository repository) {
    checkNotNull(repository);
    ensureStarted();

    // Because the method is synchronized, the lookup and creation happen as one step, so
    // concurrent callers for the same repository get one token. The new token is cached before it
    // is written to the database.
    String token = tokens.get(repository.getId());
    if (token == null) {
      token = UUID.randomUUID().toString();

      tokens.put(repository.getId(), token);

      try (ODatabaseDocumentTx db = database.acquire()) {
        RepositoryRecord.writeToken(db, repository.getId(), token);
      }

      log.info("Created token for: {}", repository.getId());
    }

    return token;
  }

  @Override
  @SneakyThrows
  public synchronized void walked(final Repository repository) {
    checkNotNull(repository);
    ensureStarted();

    // add returns false when the ID is already present, so the database is written once per
    // repository until a cleanup clears the set.
    boolean added = walked.add(repository.getId());
    if (added) {
      log.info("Repository walked: {}", repository.getId());

      try (ODatabaseDocumentTx db = database.acquire()) {
        RepositoryRecord.writeWalked(db, repository.getId(), true);
      }
    }
  }

  @Override
  public boolean hasWalked(final Repository repository) {
    return walked.contains(repository.getId());
  }

  //
  // Changelog
  //

  @Override
  @SneakyThrows
  public void record(final ChangeType type, final Repository repository, final StorageItem item) throws Exception {
    checkNotNull(type);
    checkNotNull(repository);
    checkNotNull(item);
    ensureStarted();

    // Only the repository ID, the change type and the item path are stored, not the item content.
    ChangeRecord change = new ChangeRecord();
    change.setRepositoryId(repository.getId());
    change.setType(type);
    change.setItemPath(item.getPath());

    log.trace("Recording: {}", change);

    try (ODatabaseDocumentTx db = database.acquire()) {
      ChangeRecord.append(db, change);
    }
  }

  @Override
  public AutoClosableIterable<ChangeRecord> changes(@Nullable final ORID after, @Nullable final Integer limit)
      throws Exception
  {
    ensureStarted();
    log.trace("Browsing changes; after={}; limit={}", after, limit);

    // NOTE: lifecycle for returned value is handled by db, caller must close
    //noinspection resource
    ODatabaseDocumentTx db = database.acquire();
    // If browse throws, no iterable exists to own the handle, so it is closed here before the
    // exception is rethrown.
    try {
      return ChangeRecord.browse(db, after, limit);
    }
    catch (Exception e) {
      db.close();
      throw e;
    }
  }

  @Override
  @SneakyThrows
  public long count() throws Exception {
    ensureStarted();
    try (ODatabaseDocumentTx db = database.acquire()) {
      return ChangeRecord.count(db);
    }
  }

  //
  // Admin
  //

  @Override
  @SneakyThrows
  public synchronized void cleanup(final Repository repository) {
    checkNotNull(repository);
    ensureStarted();

    log.info("Clean-up: {}", repository.getId());

    // The maps are cleared before the database deletes run. If a delete fails, the database keeps
    // the entry that the maps no longer hold until the next start reloads it.
    try (ODatabaseDocumentTx db = database.acquire()) {
      // update collections
      tokens.remove(repository.getId());
      walked.remove(repository.getId());
      scanStatus.remove(repository.getId());

      // update database
      RepositoryRecord.deleteByRepositoryId(db, repository.getId());
      // Removes the repository's changelog entries as well as its state record.
      ChangeRecord.deleteByRepositoryId(db, repository.getId());
    }
  }

  @Override
  @SneakyThrows
  public synchronized void cleanupAll() {
    ensureStarted();

    log.info("Clean-up: All repositories");

    try (ODatabaseDocumentTx db = database.acquire()) {
      // update collections
      tokens.clear();
      walked.clear();
      scanStatus.clear();

      // update database
      RepositoryRecord.deleteAll(db);
      ChangeRecord.deleteAll(db);
    }
  }

  @Override
  @SneakyThrows
  public void purgeChangelog() {
    ensureStarted();
    log.info("Purging changelog");
    try (ODatabaseDocumentTx db = database.acquire()) {
      // Repository records are left in place, so tokens, walked flags and scan statuses survive
      // the purge.
      ChangeRecord.deleteAll(db);
    }
  }

  //
  // Scan status
  //

  @Override
  @SneakyThrows
  public synchronized void updateScanStatus(final Repository repository, final RepositoryScanStatus status) {
    checkNotNull(repository);
    checkNotNull(status);
    ensureStarted();
    // The cache is updated before the database write, matching token and walked.
    scanStatus.put(repository.getId(), status);
    try (ODatabaseDocumentTx db = database.acquire()) {
      RepositoryRecord.writeScanStatus(db, repository.getId(), status);
    }
  }

  @Override
  public RepositoryScanStatus scanStatus(final Repository repository) {
    checkNotNull(repository);
    ensureStarted();

    // A repository that was never updated, or that was removed by a cleanup, has no entry and
    // reads as UNKNOWN.
    RepositoryScanStatus status = scanStatus.get(repository.getId());
    if (status != null) {
      return status;
    } else {
      return RepositoryScanStatus.UNKNOWN;
    }
  }
}
