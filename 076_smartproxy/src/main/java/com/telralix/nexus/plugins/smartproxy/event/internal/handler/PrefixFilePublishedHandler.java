/*
 * Handles a prefix-file-published event by recording it for each target repository and, for those
 * that adapt to a Maven proxy, asking the routing manager to force a quick prefix-file update.
 * Repositories without the Maven facet are recorded and otherwise skipped. An
 * IllegalStateException from the manager is logged at debug and does not stop the loop over the
 * remaining repositories.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.protocol.PrefixFilePublishedEvent;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.maven.routing.Manager;
import org.sonatype.nexus.proxy.repository.ProxyRepository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Prefix-file published event handler; forces a quick prefix-file update of target Maven proxies.
 */
@Named
@Singleton
public class PrefixFilePublishedHandler
    extends EventHandlerSupport
{
  /**
   * The routing manager arrives through the constructor, while the base-class collaborators arrive
   * through setters.
   */
  private final Manager manager;

  @Inject
  public PrefixFilePublishedHandler(Manager manager) {
    this.manager = checkNotNull(manager);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void handle(final PrefixFilePublishedEvent event) throws Exception {
    checkNotNull(event);

    logHandle("Prefix-file published", event);

    for (ProxyRepository repo : selectRepositories(event)) {
      recordEventFeed(repo, event);

      // only Maven repositories have prefix-file, so make sure
      MavenProxyRepository mavenProxyRepository = repo.adaptToFacet(MavenProxyRepository.class);
      // adaptToFacet yields null for a repository that is not a Maven proxy.
      if (mavenProxyRepository != null) {
        try {
          manager.forceProxyQuickUpdatePrefixFile(mavenProxyRepository);
        }
        catch (IllegalStateException e) {
          // ignore IllegalStateException
          log.debug("Prefix file update rejected: {}", e.getMessage());
        }
      }
    }
  }
}
