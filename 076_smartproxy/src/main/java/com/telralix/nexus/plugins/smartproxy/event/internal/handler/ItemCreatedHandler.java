/*
 * Handles an item-created event: for each target repository it records the event, expires the
 * not-found cache for the item's path, and may then start a preemptive fetch of the item.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemCreatedEvent;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.ProxyRepository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Item created event handler.
 */
@Named
@Singleton
public class ItemCreatedHandler
    extends EventHandlerSupport
{
  @Subscribe
  @AllowConcurrentEvents
  public void handle(final ItemCreatedEvent event) throws Exception {
    checkNotNull(event);

    logHandle("Item Created", event);

    for (ProxyRepository repo : selectRepositories(event)) {
      recordEventFeed(repo, event);
      // Runs before maybeFetch posts its request, so the not-found cache is already expired when
      // the fetch runs.
      expireNotFoundCaches(repo, event);
      maybeFetch(repo, event);
    }
  }
}
