/*
 * Stand-in for the older host's repository API: base of the request processors; allows, proxies,
 * caches and retrieves everything.
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public abstract class AbstractRequestProcessor
    implements RequestProcessor
{
  @Override
  public boolean process(final Repository repository, final ResourceStoreRequest request, final Action action) {
    return true;
  }

  @Override
  public boolean shouldProxy(final ProxyRepository repository, final ResourceStoreRequest request) {
    return true;
  }

  @Override
  public boolean shouldCache(final ProxyRepository repository, final AbstractStorageItem item) {
    return true;
  }

  @Override
  public boolean shouldRetrieve(final Repository repository, final ResourceStoreRequest request,
                                final StorageItem localItem)
  {
    return true;
  }
}
