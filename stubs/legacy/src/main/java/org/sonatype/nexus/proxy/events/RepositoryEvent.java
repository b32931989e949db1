/*
 * Stand-in for the older host's proxy API: base of the events about a repository, which is their
 * sender.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.appevents.AbstractEvent;

public class RepositoryEvent
    extends AbstractEvent<Repository>
{
  public RepositoryEvent(final Repository repository) {
    super(repository);
  }

  public Repository getRepository() {
    return getEventSender();
  }
}
