/*
 * Stand-in for the older host's repository API: applies the stored settings of a shadow: its master.
 */
package org.sonatype.nexus.proxy.repository;

import javax.inject.Inject;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

public abstract class AbstractShadowRepositoryConfigurator
    extends AbstractRepositoryConfigurator
{
  @Inject
  private RepositoryRegistry repositoryRegistry;

  @Override
  protected void doApplyConfiguration(final AbstractRepository repository, final CRepository config)
      throws ConfigurationException
  {
    AbstractShadowRepositoryConfiguration settings =
        (AbstractShadowRepositoryConfiguration) repository.getExternalConfiguration();
    try {
      ((AbstractShadowRepository) repository)
          .setMasterRepository(repositoryRegistry.getRepository(settings.getMasterRepositoryId()));
    }
    catch (NoSuchRepositoryException e) {
      throw new ConfigurationException(e.getMessage(), e);
    }
  }
}
