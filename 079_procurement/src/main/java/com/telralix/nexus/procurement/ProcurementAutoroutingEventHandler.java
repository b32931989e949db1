/*
 * Keeps the auto-routing prefix files of procured repositories in step with their target
 * repositories. Both subscriber methods pass the event to inspect. inspect asks ProcurementManager
 * which procured repositories target the event's repository. For each one, it forces a quick
 * prefix file update after a publish event or unpublishes the file after an unpublish event.
 */
package com.telralix.nexus.procurement;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.events.Event;
import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.routing.Manager;
import org.sonatype.nexus.proxy.maven.routing.events.AbstractRoutingRepositoryEvent;
import org.sonatype.nexus.proxy.maven.routing.events.PrefixFilePublishedRepositoryEvent;
import org.sonatype.nexus.proxy.maven.routing.events.PrefixFileUnpublishedRepositoryEvent;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * ProcurementAutoroutingEventHandler listens to prefix file events and recalculates prefix files for procurement repositories
 * targeting the changed repository.
 */
@Named
@Singleton
public class ProcurementAutoroutingEventHandler
    extends ComponentSupport
    implements EventSubscriber
{

  private final Manager autoroutingManager;

  private final ProcurementManager procurementManager;

  @Inject
  public ProcurementAutoroutingEventHandler(final Manager autoroutingManager,
                                            final ProcurementManager procurementManager)
  {
    this.autoroutingManager = Preconditions.checkNotNull(autoroutingManager);
    this.procurementManager = Preconditions.checkNotNull(procurementManager);
  }

  /**
   * AllowConcurrentEvents lets the event bus deliver several events at once, so inspect may run in
   * parallel for different repositories.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final PrefixFilePublishedRepositoryEvent e) {
    inspect(e);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final PrefixFileUnpublishedRepositoryEvent e) {
    inspect(e);
  }

  /**
   * Takes the given prefix file event and updates or removes the prefix files of the procurement repositories
   * targeting the repository the event came from.
   */
  public void inspect(final Event<?> evt) {
    // The cast holds for both subscribed event types; any other event passed to inspect fails with
    // ClassCastException.
    final MavenRepository eventSource = ((AbstractRoutingRepositoryEvent) evt).getRepository();
    final List<Repository> procurementRepositories = Lists.newArrayList();
    try {
      // A repository targeted by nothing yields an empty list, and the loop below does nothing.
      procurementRepositories.addAll(procurementManager.getProcurementRepositoriesForTargetRepository(eventSource));
    } catch (Exception e) {
      log.warn("Problem during gathering procurement repositories targeting at repository {}",
          eventSource, e);
      // Throwables.propagate rethrows the failure unchecked, so the event is abandoned before any
      // prefix file is touched.
      Throwables.propagate(e);
    }
    // when target event happen, all procurement repositories targeting that target will be updated too
    for (Repository procurementRepository : procurementRepositories) {
      MavenProxyRepository mavenProcurementRepository;
      mavenProcurementRepository = procurementRepository.adaptToFacet(MavenProxyRepository.class);
      // Repositories for which adaptToFacet returns null, meaning they have no Maven proxy facet,
      // are skipped silently.
      if (mavenProcurementRepository != null) {
        try {
          if (evt instanceof PrefixFilePublishedRepositoryEvent) {
            log.info("Updating auto routing prefix file for procurement repository {} (target update)", mavenProcurementRepository);
            autoroutingManager.forceProxyQuickUpdatePrefixFile(mavenProcurementRepository);
          } else if (evt instanceof PrefixFileUnpublishedRepositoryEvent) {
            log.info("Removing auto routing prefix file for procurement repository {} (target remove)",
                mavenProcurementRepository);
            autoroutingManager.unpublish(mavenProcurementRepository);
          }
        } catch (IllegalStateException e) {
          // An IllegalStateException from the routing manager is logged at info level and the loop
          // moves on, so one repository's refusal does not stop the others from being updated.
          log.info("Prefix file of procurement repository {} cannot be updated: {}", mavenProcurementRepository, e.getMessage());
        } catch (IOException e) {
          // I/O failures are logged as warnings per repository and do not stop the remaining
          // repositories either.
          log.warn("Problem during prefix file updating of repository {}", mavenProcurementRepository, e);
        }
      }
    }
  }
}
