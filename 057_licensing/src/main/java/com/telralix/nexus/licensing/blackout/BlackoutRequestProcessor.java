/*
 * Implements a Nexus request processor that refuses every repository operation, answering false
 * from each hook whatever the repository, request, action or item.
 */
package com.telralix.nexus.licensing.blackout;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RequestProcessor;

/**
 * Processes the request and denies everything by returning {@code false} from
 * {@link RequestProcessor#process(Repository, ResourceStoreRequest, Action)}.
 */
@Named(BlackoutRequestProcessor.ID)
@Singleton
public class BlackoutRequestProcessor
  implements RequestProcessor
{

  public static final String ID = "BlackoutRequestProcessor";

  @Override
  public boolean process(final Repository repository, final ResourceStoreRequest request, final Action action) {
    // The arguments are ignored, so any request with any action is denied.
    return false;
  }

  @Override
  public boolean shouldProxy(final ProxyRepository repository, final ResourceStoreRequest request) {
    // No proxy repository request is ever marked for proxying.
    return false;
  }

  @Override
  public boolean shouldCache(final ProxyRepository repository, final AbstractStorageItem item) {
    // No item is ever marked for caching.
    return false;
  }

  @Override
  public boolean shouldRetrieve(final Repository repository, final ResourceStoreRequest request, final StorageItem localItem) {
    // Even an item already in local storage is refused.
    return false;
  }

}
