/*
 * Keeps the Maven index service in step with repository lifecycle events delivered by a Guava
 * event bus. Each subscriber adapts the event's repository to the MavenRepository facet and
 * ignores repositories that lack it. Additions pick a hosted or proxy index from the repository
 * kind. Configuration updates compare the searchable flag with whether an indexer already exists,
 * and add or remove the index to match. Index service failures are logged rather than thrown back
 * to the event publisher.
 */
package com.telralix.nexus.index.m2.internal;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.index.m2.M2IndexService;
import com.telralix.nexus.index.m2.M2IndexServiceException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.events.RepositoryConfigurationUpdatedEvent;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventRemove;
import org.sonatype.nexus.proxy.maven.MavenHostedRepository;
import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Triggered by {@link RepositoryRegistryEventAdd} and {@link RepositoryRegistryEventRemove} to add or remove respective
 * indexes triggered by Nexus {@link Repository} changes.
 */
@Named
@Singleton
public class RepositoryRegistryEventHandler
    extends ComponentSupport
{
  /**
   * Shared by all handlers, which may run at the same time because of AllowConcurrentEvents.
   */
  private final M2IndexService m2IndexService;

  @Inject
  public RepositoryRegistryEventHandler(final M2IndexService m2IndexService) {
    // Rejecting null here means a handler cannot fail on a missing service later, in the middle of
    // an event.
    Preconditions.checkNotNull(m2IndexService, "M2 Index Service must be specified (cannot be null)");
    this.m2IndexService = m2IndexService;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onRepositoryAdded(final RepositoryRegistryEventAdd event) {
    final Repository repository = event.getRepository();

    // adaptToFacet yields null for non-Maven repositories, so they produce no index work.
    MavenRepository mavenRepository = repository.adaptToFacet(MavenRepository.class);
    if (mavenRepository != null) {
      addRepository(mavenRepository);
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onRepositoryRemoved(final RepositoryRegistryEventRemove event) {
    final Repository repository = event.getRepository();

    MavenRepository mavenRepository = repository.adaptToFacet(MavenRepository.class);
    if (null != mavenRepository) {
      removeRepository(mavenRepository);
    }
  }

  /**
   * Hosted is checked before proxy, and each cast relies on the kind matching that facet; a kind
   * with neither facet adds nothing.
   */
  public void addRepository(final MavenRepository repository) {
    try {
      if (repository.getRepositoryKind().isFacetAvailable(HostedRepository.class)) {
        m2IndexService.addIndex((MavenHostedRepository) repository);
      }
      else if (repository.getRepositoryKind().isFacetAvailable(ProxyRepository.class)) {
        m2IndexService.addIndex((MavenProxyRepository) repository);
      }
    }
    catch (M2IndexServiceException e) {
      // The error is logged with the repository id and swallowed, so the handler returns normally.
      log.error("Mounting indexing subsystem for [{}] failed", repository.getId(), e);
    }
  }

  public void removeRepository(final MavenRepository repository) {
    try {
      // Unlike addition, removal is not branched on hosted or proxy kind.
      m2IndexService.removeIndex(repository);
    }
    catch (M2IndexServiceException e) {
      log.error("Un-mounting indexing subsystem for [{}] failed", repository.getId(), e);
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onRepositoryConfigurationChange(final RepositoryConfigurationUpdatedEvent event) {
    final Repository repository = event.getRepository();

    MavenRepository mavenRepository = repository.adaptToFacet(MavenRepository.class);
    if (mavenRepository != null) {
      // if the searchable state was changed, add or remove the index accordingly
      if (mavenRepository.isSearchable() && m2IndexService.indexer(mavenRepository.getId()) == null) {
        // A null indexer means no index is mounted yet, so only a searchable repository without
        // one is added; this avoids a second add.
        addRepository(mavenRepository);
      }
      else if (!mavenRepository.isSearchable() && m2IndexService.indexer(mavenRepository.getId()) != null) {
        // Removal runs only when an indexer exists for a repository that is no longer searchable.
        removeRepository(mavenRepository);
      }
    }
  }
}
