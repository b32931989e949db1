/*
 * Keeps an in-memory set of blob store names that are being migrated, shared by every caller of
 * this singleton. registerMigration and unregisterMigration change the set, and the two queries
 * read it.
 */
package com.telralix.nexus.repository.move.internal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.BlobStoreMigrationStateProvider;

@Named
@Singleton
public class BlobStoreMigrationStateProviderImpl implements BlobStoreMigrationStateProvider {
  /**
   * A concurrent key set lets these calls come from several threads without locking.
   */
  private final Set<String> activeMigrations = ConcurrentHashMap.newKeySet();

  @Override
  public boolean isMigrationActive() {
    return !activeMigrations.isEmpty();
  }

  @Override
  public boolean isBlobStoreMigrating(String blobStoreName) {
    return activeMigrations.contains(blobStoreName);
  }

  /**
   * Set semantics: registering a name twice and unregistering it once leaves it unregistered, so
   * calls are not counted.
   */
  public void registerMigration(String blobStoreName) {
    activeMigrations.add(blobStoreName);
  }

  public void unregisterMigration(String blobStoreName) {
    activeMigrations.remove(blobStoreName);
  }
}
