/*
 * Listens for asset and component deletion and purge events and, when one belongs to this facet's
 * repository, asks that repository's browse facet to trim its browse nodes. All four handlers take
 * the same path: a repository name check, then handleDeletion, which uses a concurrent set of
 * repository names so that only one trim runs at a time. trimBrowseNodes then does the work and
 * logs failures instead of throwing them.
 */
package com.telralix.nexus.repository.swift.internal.cleanup;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.event.asset.AssetDeletedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetPurgedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentDeletedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentPurgedEvent;
import org.sonatype.nexus.repository.content.store.ContentStoreEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.FacetSupport.State.STARTED;

/**
 * Facet that cleans up browse nodes when Swift assets are deleted.
 */
@Facet.Exposed
@Scope("prototype")
@Component
public class SwiftBrowseNodeCleanupFacet
    extends FacetSupport
{
  private static final Logger log = LoggerFactory.getLogger(SwiftBrowseNodeCleanupFacet.class);

  /**
   * Names of repositories whose trim is in progress. It is a concurrent key set because handlers
   * may run on several threads at once, and add returning false signals that a trim is already
   * running.
   */
  private final Set<String> pendingDeletes = ConcurrentHashMap.newKeySet();

  @Subscribe
  @Guarded(by = STARTED)
  @AllowConcurrentEvents
  public void on(final AssetDeletedEvent event) {
    // Each handler drops events for other repositories, or events with no repository at all,
    // before doing any work.
    if (!matchesRepository(event)) {
      return;
    }

    // Only log if the event carries an asset
    if (log.isDebugEnabled() && event.getAsset() != null) {
      log.debug("Swift: Handling AssetDeletedEvent for asset path: {}", event.getAsset().path());
    }

    // The event itself is not inspected further; the trim covers the whole repository, not just
    // this asset.
    handleDeletion(event);
  }

  @Subscribe
  @Guarded(by = STARTED)
  @AllowConcurrentEvents
  public void on(final AssetPurgedEvent event) {
    if (!matchesRepository(event)) {
      return;
    }

    log.debug("Swift: Handling AssetPurgedEvent");
    handleDeletion(event);
  }

  @Subscribe
  @Guarded(by = STARTED)
  @AllowConcurrentEvents
  public void on(final ComponentDeletedEvent event) {
    if (!matchesRepository(event)) {
      return;
    }

    log.debug("Swift: Handling ComponentDeletedEvent");
    handleDeletion(event);
  }

  @Subscribe
  @Guarded(by = STARTED)
  @AllowConcurrentEvents
  public void on(final ComponentPurgedEvent event) {
    if (!matchesRepository(event)) {
      return;
    }

    log.debug("Swift: Handling ComponentPurgedEvent");
    handleDeletion(event);
  }

  /**
   * Handle deletion events by trimming browse nodes.
   */
  private void handleDeletion(final ContentStoreEvent event) {
    final String repositoryName = getRepository().getName();

    // Prevent multiple concurrent cleanups for the same repository
    if (!pendingDeletes.add(repositoryName)) {
      // An event that arrives while a trim is running returns here without trimming, and it is not
      // queued for a later trim.
      return;
    }

    try {
      trimBrowseNodes();
    } finally {
      // Removing the name in finally releases the guard even when trimming fails, so later events
      // can start a new trim.
      pendingDeletes.remove(repositoryName);
    }
  }

  /**
   * Trim browse nodes if BrowseFacet is available.
   */
  private void trimBrowseNodes() {
    try {
      Optional<BrowseFacet> browseFacet = getRepository().optionalFacet(BrowseFacet.class);

      // A repository without a browse facet is skipped without any logging.
      if (browseFacet.isPresent()) {
        log.info("Swift: Trimming browse nodes for repository: {}", getRepository().getName());

        BrowseFacet browse = browseFacet.get();
        browse.trimBrowseNodes();

        log.debug("Swift: Browse nodes trimmed successfully");
      }
    } catch (Exception e) {
      // Any exception is caught and logged, so a failed trim never leaves the event handler, and
      // the event is not retried.
      log.error("Swift: Failed to trim browse nodes for repository: {}",
          getRepository().getName(), e);
    }
  }

  /**
   * Check if the event is for this repository.
   */
  private boolean matchesRepository(final ContentStoreEvent event) {
    // An event without a repository maps to null, and equals on null gives false, so such events
    // never match.
    String eventRepositoryName = event.getRepository()
        .map(Repository::getName)
        .orElse(null);

    return getRepository().getName().equals(eventRepositoryName);
  }
}
