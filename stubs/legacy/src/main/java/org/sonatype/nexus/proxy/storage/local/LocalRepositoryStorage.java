/*
 * Stand-in for the older host's repository API: where a repository keeps its items on this server.
 */
package org.sonatype.nexus.proxy.storage.local;

import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;

public interface LocalRepositoryStorage
{
  boolean containsItem(Repository repository, ResourceStoreRequest request) throws LocalStorageException;

  AbstractStorageItem retrieveItem(Repository repository, ResourceStoreRequest request)
      throws ItemNotFoundException, LocalStorageException;

  /**
   * Stores the item (a file's content, or a link) at its path.
   */
  void storeItem(Repository repository, StorageItem item)
      throws UnsupportedStorageOperationException, LocalStorageException;

  void deleteItem(Repository repository, ResourceStoreRequest request)
      throws ItemNotFoundException, UnsupportedStorageOperationException, LocalStorageException;
}
