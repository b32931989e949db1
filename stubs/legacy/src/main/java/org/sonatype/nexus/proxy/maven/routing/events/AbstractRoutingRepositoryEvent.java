/*
 * Stand-in for the older host's automatic routing: an event about the prefix file of a Maven
 * repository.
 */
package org.sonatype.nexus.proxy.maven.routing.events;

import org.sonatype.nexus.events.Event;
import org.sonatype.nexus.proxy.maven.MavenRepository;

public abstract class AbstractRoutingRepositoryEvent
    implements Event<MavenRepository>
{
  private final MavenRepository repository;

  protected AbstractRoutingRepositoryEvent(final MavenRepository repository) {
    this.repository = repository;
  }

  @Override
  public MavenRepository getEventSender() {
    return repository;
  }

  public MavenRepository getRepository() {
    return repository;
  }
}
