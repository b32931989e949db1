/*
 * Handles an item-deleted event by recording it in each target repository's feed and, where that
 * repository's subscription enables delete, removing the item from the repository.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemDeletedEvent;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.ProxyRepository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Item deleted event handler.
 */
@Named
@Singleton
class ItemDeletedHandler
    extends EventHandlerSupport
{
  @Subscribe
  @AllowConcurrentEvents
  public void handle(final ItemDeletedEvent event) throws Exception {
    checkNotNull(event);

    logHandle("Item Deleted", event);

    for (ProxyRepository repo : selectRepositories(event)) {
      recordEventFeed(repo, event);
      // An exception from maybeDelete leaves handle, so the repositories still left are neither
      // recorded nor changed.
      maybeDelete(repo, event);
    }
  }
}
