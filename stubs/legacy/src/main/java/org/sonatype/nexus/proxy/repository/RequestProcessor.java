/*
 * Stand-in for the older host's repository API: a hook a repository asks before it serves, proxies,
 * caches or retrieves an item; false refuses.
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public interface RequestProcessor
{
  boolean process(Repository repository, ResourceStoreRequest request, Action action);

  boolean shouldProxy(ProxyRepository repository, ResourceStoreRequest request);

  boolean shouldCache(ProxyRepository repository, AbstractStorageItem item);

  boolean shouldRetrieve(Repository repository, ResourceStoreRequest request, StorageItem localItem);
}
