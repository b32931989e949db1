/*
 * Stand-in for the older host's events: a repository was removed from the registry.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.events.Event;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Holds the registry and the repository it is given; the registry is returned as the event's
 * sender.
 */
public class RepositoryRegistryEventRemove
    implements Event<RepositoryRegistry>, RepositoryRegistryRepositoryEvent
{
  private final RepositoryRegistry registry;

  private final Repository repository;

  public RepositoryRegistryEventRemove(final RepositoryRegistry registry, final Repository repository) {
    this.registry = registry;
    this.repository = repository;
  }

  @Override
  public RepositoryRegistry getEventSender() {
    return registry;
  }

  @Override
  public Repository getRepository() {
    return repository;
  }
}
