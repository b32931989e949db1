/*
 * Stand-in for the older host's repository API: a repository that fetches from a remote.
 */
package org.sonatype.nexus.proxy.repository;

import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.proxy.storage.remote.RemoteRepositoryStorage;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

public interface ProxyRepository
    extends Repository
{

  String getRemoteUrl();

  void setRemoteUrl(String remoteUrl);

  RemoteRepositoryStorage getRemoteStorage();

  void setRemoteStorage(RemoteRepositoryStorage storage);

  void setFileTypeValidation(boolean doValidate);

  void setItemAgingActive(boolean value);

  void setAutoBlockActive(boolean autoBlockActive);

  /**
   * This proxy's remote connection settings.
   */
  RemoteStorageContext getRemoteStorageContext();

  /**
   * Drops the cached copy of the file at the request's path, so that the next request fetches it from the remote
   * again, and forgets the not-found entries under the path; true when a cached copy was dropped.
   */
  default boolean expireProxyCaches(final ResourceStoreRequest request) {
    expireNotFoundCaches(request);
    try {
      if (getLocalStorage().containsItem(this, request)
          && getLocalStorage().retrieveItem(this, request) instanceof StorageFileItem) {
        getLocalStorage().deleteItem(this, request);
        return true;
      }
    }
    catch (ItemNotFoundException | UnsupportedStorageOperationException | LocalStorageException e) {
      LoggerFactory.getLogger(getClass()).debug("Cannot expire {} of {}", request.getRequestPath(), getId(), e);
    }
    return false;
  }

  /**
   * The metadata of a proxy lives in the maven-metadata.xml files it caches: expiring it expires the cached file
   * of the request's folder.
   */
  default RepositoryMetadataManager getRepositoryMetadataManager() {
    return request -> {
      String path = request.getRequestPath();
      String folder = path.endsWith("/") ? path : path + "/";
      return expireProxyCaches(new ResourceStoreRequest(folder + "maven-metadata.xml"));
    };
  }
}
