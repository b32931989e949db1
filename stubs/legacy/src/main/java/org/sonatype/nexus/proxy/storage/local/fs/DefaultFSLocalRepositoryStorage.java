/*
 * Stand-in for the older host's proxy API: the local storage of repositories kept as files under
 * their local URL.
 */
package org.sonatype.nexus.proxy.storage.local.fs;

import java.io.File;
import java.net.URI;

import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.local.LocalRepositoryStorage;

public class DefaultFSLocalRepositoryStorage
    implements LocalRepositoryStorage
{
  /**
   * The folder of the request's path in the repository's storage.
   */
  public File getBaseDir(final Repository repository, final ResourceStoreRequest request) throws LocalStorageException {
    String localUrl = repository.getLocalUrl();
    if (localUrl == null) {
      throw new LocalStorageException("Repository " + repository.getId() + " has no local storage");
    }
    File root = localUrl.startsWith("file:") ? new File(URI.create(localUrl)) : new File(localUrl);
    return new File(root, request.getRequestPath());
  }

  @Override
  public boolean containsItem(final Repository repository, final ResourceStoreRequest request)
      throws LocalStorageException
  {
    return getBaseDir(repository, request).exists();
  }
}
