/*
 * Makes a group repository migrate no content of its own. The scan step does nothing, the item
 * filter rejects every item, and extraction is empty, so each subclass gets this behaviour just by
 * extending the class.
 */
package com.telralix.nexus.migrationagent.repository.migrators;

import com.telralix.nexus.migrationagent.repository.ChangeDetail;
import com.telralix.nexus.migrationagent.repository.RepositoryMigratorSupport;
import com.telralix.nexus.migrationagent.repository.StorageItemFilter;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Support for migrating GroupRepositories.
 */
public class GroupRepositoryMigratorSupport extends RepositoryMigratorSupport {
  @Override
  protected void doScan(final Repository repository) throws Exception {
    // nothing to scan for group repositories
  }

  @Override
  protected StorageItemFilter createItemFilter() {
    return new StorageItemFilter() {
      @Override
      public boolean accept(final StorageItem item) {
        // Answers false for every item, whatever its path or attributes.
        return false;
      }
    };
  }

  @Override
  protected void extract(final ChangeDetail change, final StorageFileItem file) throws Exception {
    // do nothing
  }
}
