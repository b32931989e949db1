/*
 * Stand-in for the older host's repository API: a repository that fetches from a remote.
 */
package org.sonatype.nexus.proxy.repository;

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
}
