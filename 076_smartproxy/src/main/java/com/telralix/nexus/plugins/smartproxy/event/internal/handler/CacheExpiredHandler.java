/*
 * Handles a cache-expired event. For each repository the event maps to, it records the event in
 * that repository's feed and then applies each listed expire type in list order, expiring the
 * not-found cache, the proxy cache, the metadata cache, or all three.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.protocol.CacheExpiredEvent;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.ProxyRepository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Cache expire event handler.
 */
@Named
@Singleton
public class CacheExpiredHandler
    extends EventHandlerSupport
{
  @Subscribe
  @AllowConcurrentEvents
  public void handle(final CacheExpiredEvent event) throws Exception {
    checkNotNull(event);

    if (log.isDebugEnabled()) {
      logHandle("Cache Expired " + event.getTypesList(), event);
    }

    for (ProxyRepository repo : selectRepositories(event)) {
      // Recording comes before expiring, so the feed already holds the event even if an expire
      // step throws.
      recordEventFeed(repo, event);

      for (CacheExpiredEvent.ExpireType type : event.getTypesList()) {
        switch (type) {
          case NFC:
            expireNotFoundCaches(repo, event);
            break;
          case PROXY:
            expireProxyCaches(repo, event);
            break;
          case METADATA:
            expireMetaData(repo, event);
            break;
          case ALL:
            expireNotFoundCaches(repo, event);
            expireProxyCaches(repo, event);
            expireMetaData(repo, event);
            break;
          default:
            // A type outside the four cases throws an Error, abandoning the remaining types and
            // repositories.
            throw new Error();
        }
      }
    }
  }
}
