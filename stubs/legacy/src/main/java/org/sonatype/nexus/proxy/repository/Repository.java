/*
 * Stand-in for the older host's repository API: a repository.
 */
package org.sonatype.nexus.proxy.repository;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.AccessManager;
import org.sonatype.nexus.proxy.attributes.AttributesHandler;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.proxy.storage.local.LocalRepositoryStorage;

public interface Repository
    extends ResourceStore
{
  /**
   * This repository as the given facet (for example a Maven repository), or null when it is not
   * one.
   */
  <F> F adaptToFacet(Class<F> facet);

  String getId();

  String getName();

  RepositoryKind getRepositoryKind();

  LocalStatus getLocalStatus();

  LocalRepositoryStorage getLocalStorage();

  boolean isUserManaged();

  void setUserManaged(boolean userManaged);

  void setExposed(boolean exposed);

  StorageItem retrieveItem(ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, AccessDeniedException, IOException;

  void storeItem(ResourceStoreRequest request, InputStream is, Map<String, String> userAttributes)
      throws UnsupportedStorageOperationException, IllegalOperationException, AccessDeniedException, IOException;

  void createCollection(ResourceStoreRequest request, Map<String, String> userAttributes)
      throws UnsupportedStorageOperationException, IllegalOperationException, AccessDeniedException, IOException;

  void deleteItem(ResourceStoreRequest request)
      throws UnsupportedStorageOperationException, IllegalOperationException, ItemNotFoundException,
      AccessDeniedException, IOException;

  /**
   * Remembers that the path is not here, so later requests for it fail fast.
   */
  void addToNotFoundCache(ResourceStoreRequest request);

  /**
   * Throws when the path is remembered as not found.
   */
  void maintainNotFoundCache(ResourceStoreRequest request) throws ItemNotFoundException;

  /**
   * Forgets the paths under the request's path that are remembered as not found.
   */
  void expireNotFoundCaches(ResourceStoreRequest request);

  /**
   * The request strategies asked before each request, by key.
   */
  Map<String, RequestStrategy> getRegisteredStrategies();

  RequestStrategy registerRequestStrategy(String key, RequestStrategy strategy);

  RequestStrategy unregisterRequestStrategy(String key);

  void setNotFoundCacheActive(boolean notFoundCacheActive);

  RepositoryWritePolicy getWritePolicy();

  void setWritePolicy(RepositoryWritePolicy writePolicy);

  void setIndexable(boolean indexable);

  void setSearchable(boolean searchable);

  /**
   * The kind of content the repository holds.
   */
  ContentClass getRepositoryContentClass();

  /**
   * Whether the other repository's content fits into this one (same kind of content).
   */
  boolean isCompatible(Repository repository);

  /**
   * Stores a copy of an item of another repository at the same path; fromTask tells that a task,
   * not a user, stores it.
   */
  void storeItem(boolean fromTask, StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, IOException;

  boolean isIndexable();

  boolean isSearchable();

  /**
   * The URL of the local storage; null when the repository keeps none.
   */
  String getLocalUrl();

  StorageItem retrieveItem(boolean fromTask, ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, AccessDeniedException, IOException;

  /**
   * The identity of the item at the path of this repository.
   */
  RepositoryItemUid createUid(String path);

  AccessManager getAccessManager();

  AttributesHandler getAttributesHandler();

  /**
   * Deletes the item; fromTask skips the access check.
   */
  void deleteItem(boolean fromTask, ResourceStoreRequest request)
      throws UnsupportedStorageOperationException, IllegalOperationException, ItemNotFoundException, IOException;
}
