/*
 * Stand-in for the host's repository events: a repository was updated by the repository manager (with the
 * configuration it had before).
 */
package org.sonatype.nexus.repository.manager;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;
import org.sonatype.nexus.repository.config.Configuration;

public class RepositoryUpdatedEvent
    extends RepositoryEvent
{
  private final Configuration oldConfiguration;

  public RepositoryUpdatedEvent(final Repository repository, final Configuration oldConfiguration) {
    super(repository);
    this.oldConfiguration = oldConfiguration;
  }

  public Configuration getOldConfiguration() {
    return oldConfiguration;
  }
}
