/*
 * Handles an item-updated event: per target repository it records the event, expires both the
 * not-found and proxy caches for the item's path, and may then start a preemptive fetch of the
 * item.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemUpdatedEvent;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.ProxyRepository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Item updated event handler.
 */
@Named
@Singleton
public class ItemUpdatedHandler
    extends EventHandlerSupport
{
  @Subscribe
  @AllowConcurrentEvents
  public void handle(final ItemUpdatedEvent event) throws Exception {
    checkNotNull(event);

    logHandle("Item Updated", event);

    for (ProxyRepository repo : selectRepositories(event)) {
      recordEventFeed(repo, event);
      expireNotFoundCaches(repo, event);
      // Both expirations finish before maybeFetch posts its request, so the fetch runs against
      // caches already expired.
      expireProxyCaches(repo, event);
      maybeFetch(repo, event);
    }
  }
}
