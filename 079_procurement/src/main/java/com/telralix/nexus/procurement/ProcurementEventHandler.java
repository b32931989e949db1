/*
 * Ends procurement when a repository that takes part in it is removed from the registry. On each
 * removal event, the handler scans every procured configuration. It collects the procured
 * repositories that use the removed repository as their target, or that are the removed repository
 * itself. It then calls ProcurementManager.stopManagingRepository on each, which deletes the entry
 * and restores the repository's flags. Failures are logged, not rethrown.
 */
package com.telralix.nexus.procurement;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventRemove;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.utils.RepositoryStringUtils;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
@Singleton
public class ProcurementEventHandler
    extends ComponentSupport
    implements EventSubscriber
{
  /**
   * Read directly to list all procured entries; the deletions themselves go through manager.
   */
  private final ProcurementConfiguration configuration;

  private final ProcurementManager manager;
  
  private final RepositoryRegistry repositoryRegistry;

  @Inject
  public ProcurementEventHandler(final ProcurementConfiguration configuration,
                                 final ProcurementManager manager,
                                 final RepositoryRegistry repositoryRegistry) 
  {
    this.configuration = Preconditions.checkNotNull(configuration);
    this.manager = Preconditions.checkNotNull(manager);
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
  }

  /**
   * An entry whose source ID and target ID both equal the removed repository matches only the
   * first branch, so it is collected once.
   */
  @Subscribe
  @AllowConcurrentEvents
  /**
   * When repository is removed, possibly procuring is on, 
   * but then configuration gets out of sync, and is not possible to fix it on the UI.
   */
  public void inspect(final RepositoryRegistryEventRemove event) {
    try {
      // The scan and the stop calls are kept in separate loops, so the configuration entries are
      // deleted only after the scan of the list has finished.
      final List<CProcuredRepository> procuredRepositories = configuration.listProcuredRepositories();

      final List<Repository> procuredRepositoriesToBeStopped = new ArrayList<Repository>();

      for (final CProcuredRepository procuredRepositoryConfig : procuredRepositories) {
        // if the removed repository is target of procurement
        // then stop procurement on procuring repos using it
        if (event.getRepository().getId().equals(procuredRepositoryConfig.getTargetId())) {
          // The procured repository must still resolve in the registry. If it does not,
          // NoSuchRepositoryException ends the whole handler before the stop loop, and no entry is
          // stopped, including ones already collected.
          final Repository procuredRepositoryToBeStopped =
              repositoryRegistry.getRepository(procuredRepositoryConfig.getRepositoryId());
          log.debug(
              "Found procurement repository {}, that is using removed repository {} as target.",
              RepositoryStringUtils.getHumanizedNameString(procuredRepositoryToBeStopped),
              RepositoryStringUtils.getFullHumanizedNameString(event.getRepository())
          );
          procuredRepositoriesToBeStopped.add(procuredRepositoryToBeStopped);
        }
        // if the removed repository is source of procurement
        // then stop procurement on that repo 
        else if (event.getRepository().getId().equals(procuredRepositoryConfig.getRepositoryId())) {
          // In this branch the removed repository is itself the procured one, so the event's own
          // repository object is used instead of a registry lookup.
          final Repository procuredRepositoryToBeStopped =
              event.getRepository();
          log.debug(
              "Found procurement repository {}, that is using removed repository {} as source",
              RepositoryStringUtils.getHumanizedNameString(procuredRepositoryToBeStopped),
              RepositoryStringUtils.getFullHumanizedNameString(event.getRepository())
          );
          procuredRepositoriesToBeStopped.add(procuredRepositoryToBeStopped);
        }
      }
      // stop procurement on found
      for (Repository procuredRepositoryToBeStopped : procuredRepositoriesToBeStopped) {
        log.info(
            "Stopping procurement on {}, as it is using removed repository {} as target or source.",
            RepositoryStringUtils.getHumanizedNameString(procuredRepositoryToBeStopped),
            RepositoryStringUtils.getFullHumanizedNameString(event.getRepository())
        );
        // Each stop deletes one configuration entry and saves the Nexus configuration. If a stop
        // fails, the handler exits and later repositories in the list stay procured.
        manager.stopManagingRepository(procuredRepositoryToBeStopped);
      }
    }
    catch (NoSuchRepositoryException e) {
      log.error("Configuration in invalid state, not handling delete event", e);
    }
    catch (InvalidConfigurationException e) {
      log.error("Configuration in invalid state, not handling delete event", e);
    }
    catch (IOException e) {
      log.error("Configuration in invalid state, not handling delete event", e);
    }
    catch (ConfigurationException e) {
      // ConfigurationException is caught last because InvalidConfigurationException is handled
      // before it. This branch gets the remaining configuration failures, such as a failed save
      // during a stop.
      log.error("Unable to properly stop procuring the repository being deleted", e);
    }
  }
}
