/*
 * When the server-started event arrives, marks every procured repository found in the registry as
 * not user-managed. The core configuration is saved once, and only if at least one repository was
 * changed. Repositories missing from the registry, load or validation failures in the procurement
 * configuration, and save failures are all logged at debug level and otherwise ignored.
 */
package com.telralix.nexus.procurement.persist;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named("ProcurementNexusStartedEventInspector")
@Singleton
public class NexusStartedEventInspector
    extends ComponentSupport
    implements EventSubscriber
{

  private final RepositoryRegistry repositoryRegistry;

  private final NexusConfiguration nexusConfiguration;

  private final ProcurementConfiguration procurementConfiguration;

  @Inject
  public NexusStartedEventInspector(
      final RepositoryRegistry repositoryRegistry,
      final NexusConfiguration nexusConfiguration,
      final ProcurementConfiguration procurementConfiguration)
  {
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
    this.nexusConfiguration = Preconditions.checkNotNull(nexusConfiguration);
    this.procurementConfiguration = Preconditions.checkNotNull(procurementConfiguration);
  }

  @Subscribe
  public void inspect(final NexusStartedEvent evt) {
    try {
      final List<CProcuredRepository> procuredRepos = procurementConfiguration.listProcuredRepositories();
      // Tracks whether any repository changed, so the core configuration is saved at most once and
      // not at all when nothing changed.
      boolean dirty = false;
      for (CProcuredRepository procuredRepo : procuredRepos) {
        try {
          Repository repo = repositoryRegistry.getRepository(procuredRepo.getRepositoryId());

          if (repo.isUserManaged()) {
            repo.setUserManaged(false);
            dirty = true;
          }
        }
        catch (NoSuchRepositoryException e) {
          // A procured entry whose repository no longer exists is skipped. The remaining entries
          // are still processed.
          log.debug("Repository not found in configuration", e);
        }
      }

      // A failed save is only logged. The in-memory flags stay changed.
      if (dirty) {
        try {
          nexusConfiguration.saveConfiguration();
        }
        catch (IOException e) {
          log.debug("Unable to apply changes to core config", e);
        }
      }
    }
    catch (IOException e1) {
      // The procurement configuration could not be loaded, so no repository is touched.
      log.debug("unable to load up procurement configuration", e1);
    }
    catch (InvalidConfigurationException e1) {
      log.debug("unable to load up procurement configuration", e1);
    }
  }
}
