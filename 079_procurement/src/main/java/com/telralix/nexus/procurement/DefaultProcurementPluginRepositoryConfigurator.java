/*
 * Attaches or removes the procurement request strategy on repositories according to
 * ProcurementConfiguration. isHandledRepository selects repositories that are procured or still
 * carry a strategy under the procurement key. configureRepository registers the strategy on
 * procured ones and unregisters it from the rest, so a repository whose procurement ended loses
 * its leftover strategy.
 */
package com.telralix.nexus.procurement;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RequestStrategy;

@Named("DefaultProcurementPluginRepositoryConfigurator")
@Singleton
public class DefaultProcurementPluginRepositoryConfigurator
    implements ProcurementPluginRepositoryConfigurator
{
  /**
   * The single key used both to register and to unregister the strategy, and to detect it in
   * isHandledRepository.
   */
  private static final String PROCUREMENT_KEY = "procurement";

  private final ProcurementConfiguration procurementConfiguration;

  private final RequestStrategy procurementRequestStrategy;

  @Inject
  public DefaultProcurementPluginRepositoryConfigurator(
      final ProcurementConfiguration procurementConfiguration,
      final @Named("ProcurementRequestStrategy") RequestStrategy procurementRequestStrategy)
  {
    this.procurementConfiguration = Preconditions.checkNotNull(procurementConfiguration);
    this.procurementRequestStrategy = Preconditions.checkNotNull(procurementRequestStrategy);
  }

  public boolean isHandledRepository(final Repository repository) {
    // The second test catches repositories no longer in the procurement configuration that still
    // hold the strategy, so they are passed on for its removal.
    if (procurementConfiguration.isRepositoryProcured(repository.getId()) || repository.getRegisteredStrategies().containsKey(PROCUREMENT_KEY)) {
      return true;
    }
    else {
      return false;
    }
  }

  public void configureRepository(final Repository repository)
      throws InvalidConfigurationException
  {
    // ensure the processor matches procured repository config
    if (procurementConfiguration.isRepositoryProcured(repository.getId())) {
      // Registering under the fixed key replaces any strategy already held under that key, so
      // repeated configuration does not stack strategies.
      repository.registerRequestStrategy(PROCUREMENT_KEY, procurementRequestStrategy);
      // disable file type validation
      if (repository.getRepositoryKind().isFacetAvailable(ProxyRepository.class)) {
        final ProxyRepository proxy = repository.adaptToFacet(ProxyRepository.class);
        proxy.setFileTypeValidation(false);
      }
    }
    else {
      removeRequestProcessor(repository);
    }
  }

  @Override
  public void removeRequestProcessor(final Repository repository) {
    repository.unregisterRequestStrategy(PROCUREMENT_KEY);
  }
}
