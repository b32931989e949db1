/*
 * Stand-in for the older host's repository API: applies the stored settings of a group: its members.
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;

public abstract class AbstractGroupRepositoryConfigurator
    extends AbstractRepositoryConfigurator
{
  @Override
  protected void doApplyConfiguration(final AbstractRepository repository, final CRepository config)
      throws ConfigurationException
  {
    AbstractGroupRepositoryConfiguration settings =
        (AbstractGroupRepositoryConfiguration) repository.getExternalConfiguration();
    try {
      ((GroupRepository) repository).setMemberRepositoryIds(settings.getMemberRepositoryIds());
    }
    catch (NoSuchRepositoryException e) {
      throw new ConfigurationException(e.getMessage(), e);
    }
  }
}
