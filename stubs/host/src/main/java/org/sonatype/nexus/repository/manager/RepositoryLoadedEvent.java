/*
 * Stand-in for the host's repository events: a repository was loaded by the repository manager.
 */
package org.sonatype.nexus.repository.manager;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;

public class RepositoryLoadedEvent
    extends RepositoryEvent
{
  public RepositoryLoadedEvent(final Repository repository) {
    super(repository);
  }
}
