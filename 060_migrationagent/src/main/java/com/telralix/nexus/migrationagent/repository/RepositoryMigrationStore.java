/*
 * Contract for the persistent upgrade state of repositories: a per-repository token, a flag
 * marking whether the repository has been walked, and a changelog of recorded item changes. The
 * changelog is paged from an optional last record id with an optional maximum and can be counted,
 * cleaned per repository or purged. Scan status is also kept per repository. It extends Lifecycle,
 * so it is started and stopped with the manager.
 */
package com.telralix.nexus.migrationagent.repository;

import com.orientechnologies.orient.core.id.ORID;

import javax.annotation.Nullable;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.util.io.AutoClosableIterable;
import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Repository upgrade store.
 */
public interface RepositoryMigrationStore
    extends Lifecycle
{
  String token(final Repository repository);

  void walked(final Repository repository);

  boolean hasWalked(final Repository repository);

  void record(ChangeType type, final Repository repository, final StorageItem item) throws Exception;

  AutoClosableIterable<ChangeRecord> changes(@Nullable ORID lastRid, @Nullable Integer max) throws Exception;

  long count() throws Exception;

  void cleanup(final Repository repository);

  void cleanupAll();

  void purgeChangelog();

  void updateScanStatus(Repository repository, RepositoryScanStatus scanStatus);

  RepositoryScanStatus scanStatus(Repository repository);
}
