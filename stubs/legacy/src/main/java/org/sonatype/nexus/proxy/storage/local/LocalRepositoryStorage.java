/*
 * Stand-in for the older host's repository API: where a repository keeps its items on this server.
 */
package org.sonatype.nexus.proxy.storage.local;

import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public interface LocalRepositoryStorage
{
  boolean containsItem(Repository repository, ResourceStoreRequest request) throws LocalStorageException;
}
