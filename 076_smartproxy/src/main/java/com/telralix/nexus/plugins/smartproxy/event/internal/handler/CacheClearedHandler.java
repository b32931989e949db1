/*
 * Handles a cache-cleared event by expiring the not-found cache, the proxy cache or both for each
 * repository the event maps to, as chosen by the event's single type. The class is deprecated;
 * CacheExpiredHandler covers the same cases with a list of types and adds metadata.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.protocol.CacheClearedEvent;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.ProxyRepository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Cache cleared event handler.
 */
@Named
@Singleton
@Deprecated
public class CacheClearedHandler
    extends EventHandlerSupport
{
  @Subscribe
  @AllowConcurrentEvents
  public void handle(final CacheClearedEvent event) throws Exception {
    checkNotNull(event);

    if (log.isDebugEnabled()) {
      logHandle("Cache Cleared (" + event.getType() + ")", event);
    }

    for (ProxyRepository repo : selectRepositories(event)) {
      switch (event.getType()) {
        case NFC:
          expireNotFoundCaches(repo, event);
          break;
        case PROXY:
          expireProxyCaches(repo, event);
          break;
        case ALL:
          expireNotFoundCaches(repo, event);
          expireProxyCaches(repo, event);
          break;
        default:
          // An unknown type raises an Error, which also abandons the repositories not yet
          // processed.
          throw new Error();
      }
    }
  }
}
