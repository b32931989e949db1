/*
 * Stand-in for the host's repository events: a repository was created by the repository manager.
 */
package org.sonatype.nexus.repository.manager;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;

public class RepositoryCreatedEvent
    extends RepositoryEvent
{
  public RepositoryCreatedEvent(final Repository repository) {
    super(repository);
  }
}
