/*
 * Stand-in for the older host's proxy API: how a proxy repository reaches its remote.
 */
package org.sonatype.nexus.proxy.storage.remote;

import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.RemoteStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;

public interface RemoteRepositoryStorage
{
  String getProviderId();

  /**
   * Throws when the URL is no valid remote of this kind.
   */
  void validateStorageUrl(String url) throws RemoteStorageException;

  boolean isReachable(ProxyRepository repository, ResourceStoreRequest request) throws RemoteStorageException;

  /**
   * True when the remote holds the item and it changed after the given time.
   */
  boolean containsItem(long newerThan, ProxyRepository repository, ResourceStoreRequest request)
      throws RemoteStorageException;

  AbstractStorageItem retrieveItem(ProxyRepository repository, ResourceStoreRequest request, String baseUrl)
      throws ItemNotFoundException, RemoteStorageException;

  void storeItem(ProxyRepository repository, StorageItem item)
      throws UnsupportedStorageOperationException, RemoteStorageException;

  void deleteItem(ProxyRepository repository, ResourceStoreRequest request)
      throws ItemNotFoundException, UnsupportedStorageOperationException, RemoteStorageException;
}
