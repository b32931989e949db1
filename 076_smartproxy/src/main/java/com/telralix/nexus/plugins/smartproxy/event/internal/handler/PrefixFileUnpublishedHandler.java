/*
 * Handles a prefix-file-unpublished event: each target repository gets the event recorded in its
 * feed, and those that adapt to a Maven proxy have their prefix file unpublished through the
 * routing manager.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.protocol.PrefixFileUnpublishedEvent;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.maven.routing.Manager;
import org.sonatype.nexus.proxy.repository.ProxyRepository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Prefix-file unpublished event handler; unpublishes the prefix-file of target Maven proxies.
 */
@Named
@Singleton
public class PrefixFileUnpublishedHandler
    extends EventHandlerSupport
{
  private final Manager manager;

  @Inject
  public PrefixFileUnpublishedHandler(Manager manager) {
    this.manager = checkNotNull(manager);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void handle(final PrefixFileUnpublishedEvent event) throws Exception {
    checkNotNull(event);

    logHandle("Prefix-file unpublished", event);

    for (ProxyRepository repo : selectRepositories(event)) {
      recordEventFeed(repo, event);

      // only Maven repositories have prefix-file, so make sure
      MavenProxyRepository mavenProxyRepository = repo.adaptToFacet(MavenProxyRepository.class);
      if (mavenProxyRepository != null) {
        // No exception is caught here, so a failure from unpublish propagates out of handle and
        // the remaining repositories are neither recorded nor unpublished.
        manager.unpublish(mavenProxyRepository);
      }
    }
  }
}
