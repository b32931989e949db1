/*
 * Stand-in for the older host's repository API: applies the stored settings common to all
 * repositories.
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.configuration.model.CRepository;

public abstract class AbstractRepositoryConfigurator
    implements Configurator
{
  @Override
  public void applyConfiguration(final Object target, final CRepository config) throws ConfigurationException {
    AbstractRepository repository = (AbstractRepository) target;
    repository.setId(config.getId());
    doApplyConfiguration(repository, config);
  }

  /**
   * Applies the settings of the repository type; nothing by default.
   */
  protected void doApplyConfiguration(final AbstractRepository repository, final CRepository config)
      throws ConfigurationException
  {
  }
}
