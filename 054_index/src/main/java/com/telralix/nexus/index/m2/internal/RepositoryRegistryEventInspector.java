package com.telralix.nexus.index.m2.internal;

import com.telralix.nexus.index.m2.M2IndexService;
import com.telralix.nexus.index.m2.M2IndexServiceException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.nexus.proxy.events.RepositoryConfigurationUpdatedEvent;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEvent;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventRemove;
import org.sonatype.nexus.proxy.events.RepositoryRegistryRepositoryEvent;
import org.sonatype.nexus.proxy.maven.MavenHostedRepository;
import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.appevents.Event;

/** Listens to system events that indicate that the repositories registry has been modified. */
@Singleton
public class RepositoryRegistryEventInspector extends AbstractLoggingComponent implements EventInspector {

  /**
   * Fields are also set by the injecting constructor below. The no-argument constructor leaves
   * them to field injection.
   */
  @Inject private M2IndexService m_m2IndexService;

  @Inject private ProductLicenseManager licenseManager;

    @Inject
    @Named("CustomMetadata")
    private Feature feature;

  /** Constructs a new RepositoryRegistryEventInspector component. */
  public RepositoryRegistryEventInspector() {}

  /**
   * @param m2IndexService The M2IndexService that is to be notified about the events in the
   *     repositories registry. Cannot be {@literal null}.
   */
  @Inject
  public RepositoryRegistryEventInspector(
      final M2IndexService m2IndexService,
      final ProductLicenseManager licenseManager,
      @Named("CustomMetadata") final Feature feature) {
    // These assertions run only with -ea. Without it, a null argument is stored and fails later,
    // on first use.
    assert m2IndexService != null : "M2 Index Service must be specified (cannot be null)";
    assert licenseManager != null : "Nexus licensing manager must be specified (cannot be null)";
    assert feature != null : "Plexus feature must be specified (cannot be null)";

    m_m2IndexService = m2IndexService;
    this.licenseManager = licenseManager;
    this.feature = feature;
  }

  /**
   * Indicates whether or not this inspector can be interested in the specified event.
   *
   * @param evt The event to be checked.
   * @return True if the system license is valid and evt is a repository add, remove or
   *     configuration update event of a Maven repository. False in other cases.
   */
  @Override
  public boolean accepts(final Event<?> evt) {
    // Step #1: Verify event field & event source type
    boolean result =
        evt != null
            && (evt instanceof RepositoryRegistryEventAdd
                || evt instanceof RepositoryRegistryEventRemove
                || evt instanceof RepositoryConfigurationUpdatedEvent);

    // The licence is checked only after the type test, so unrelated events never reach the licence
    // manager or log its message.
    if (result) {
      // Step #2: Verify license and feature (basic expected conditions)
      try {
        // Verify Nexus 'CustomMetadata' feature
        licenseManager.verifyLicenseAndFeature(feature);
      } catch (LicensingException e) {
        // A licence failure or a missing CustomMetadata feature is logged at info level, and the
        // event is rejected rather than rethrown.
        getLogger().info(e.getMessage());
        result = false;
      }
    }

    if (result) {
      // Step #3: Finally, extract a valid repository to be processed from the event
      final Repository repository = getRepositoryFromEvent(evt);

      // Only repositories with the MavenRepository facet pass. inspect casts to MavenRepository on
      // this basis.
      result =
          repository != null
              && repository.getRepositoryKind().isFacetAvailable(MavenRepository.class);
    }

    return result;
  }

  /**
   * Returns the repository carried by a registry or configuration-update event, or null for any
   * other event type.
   */
  private Repository getRepositoryFromEvent(final Event<?> evt) {
    if (evt instanceof RepositoryRegistryEvent) {
      final RepositoryRegistryRepositoryEvent event = (RepositoryRegistryRepositoryEvent) evt;
      return event.getRepository();
    } else if (evt instanceof RepositoryConfigurationUpdatedEvent) {
      final RepositoryConfigurationUpdatedEvent event = (RepositoryConfigurationUpdatedEvent) evt;
      return event.getRepository();
    }

    return null;
  }

  /**
   * Routes the system event to the corresponding handler according its type.
   *
   * @param evt The event to be decoded and handled. The type of this event is checked at
   *     {@link #accepts(Event)}.
   * @see #onRepositoryAdded(MavenRepository)
   * @see #onRepositoryRemoved(MavenRepository)
   * @see #onRepositoryChanged(MavenRepository)
   */
  @Override
  public void inspect(final Event<?> evt) {
    // Don't even go further if the inspector don't accept the source event
    if (!accepts(evt)) {
      // accepts is repeated here so inspect applies the type, licence and facet checks even when
      // it is called without a prior accepts.
      return;
    }

    if (evt instanceof RepositoryRegistryEvent) {
      final RepositoryRegistryRepositoryEvent event = (RepositoryRegistryRepositoryEvent) evt;

      // This cast relies on accepts having confirmed the MavenRepository facet.
      final MavenRepository repository = (MavenRepository) event.getRepository();

      if (repository != null) {
        if (event instanceof RepositoryRegistryEventAdd) {
          onRepositoryAdded(repository);
        } else if (event instanceof RepositoryRegistryEventRemove) {
          onRepositoryRemoved(repository);
        }
      }
    } else if (evt instanceof RepositoryConfigurationUpdatedEvent) {
      final RepositoryConfigurationUpdatedEvent event = (RepositoryConfigurationUpdatedEvent) evt;

      final MavenRepository repository = (MavenRepository) event.getRepository();

      if (repository != null) {
        onRepositoryChanged(repository);
      }
    }
  }

  /**
   * Dispatches by facet, testing hosted before proxy. A repository with neither facet gets no
   * index.
   */
  private void onRepositoryAdded(final MavenRepository repository) {
    try {
      if (repository.getRepositoryKind().isFacetAvailable(HostedRepository.class)) {
        // The cast selects the hosted overload at compile time. Without it, this call would
        // resolve to this same method and recurse.
        onRepositoryAdded((MavenHostedRepository) repository);
      } else if (repository.getRepositoryKind().isFacetAvailable(ProxyRepository.class)) {
        onRepositoryAdded((MavenProxyRepository) repository);
      }
    } catch (Exception e) {
      // Failures are logged, not rethrown, so an indexing error never escapes the event inspector.
      getLogger()
          .error(String.format("Mounting indexing subsystem for [%s] failed", repository.getId()), e);
    }
  }

  private void onRepositoryAdded(final MavenHostedRepository repository)
      throws M2IndexServiceException {
    m_m2IndexService.addIndex(repository);
  }

  private void onRepositoryAdded(final MavenProxyRepository repository)
      throws M2IndexServiceException {
    m_m2IndexService.addIndex(repository);
  }

  private void onRepositoryRemoved(final MavenRepository repository) {
    try {
      m_m2IndexService.removeIndex(repository);
    } catch (Exception e) {
      getLogger()
          .error(String.format("Un-mounting indexing subsystem for [%s] failed", repository.getId()), e);
    }
  }

  /**
   * Reconciles the index with the searchable flag. A searchable repository without an indexer gets
   * one, and an unsearchable one with an indexer loses it. Any other combination changes nothing.
   */
  private void onRepositoryChanged(final MavenRepository repository) {
    if (repository.isSearchable() && m_m2IndexService.indexer(repository.getId()) == null) {
      onRepositoryAdded(repository);
    } else if (!repository.isSearchable() && m_m2IndexService.indexer(repository.getId()) != null) {
      onRepositoryRemoved(repository);
    }
  }
}
