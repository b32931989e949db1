/*
 * Stand-in for the older host's proxy API: the settings of a repository changed.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryConfigurationUpdatedEvent
    extends RepositoryEvent
{
  public RepositoryConfigurationUpdatedEvent(final Repository repository) {
    super(repository);
  }
}
