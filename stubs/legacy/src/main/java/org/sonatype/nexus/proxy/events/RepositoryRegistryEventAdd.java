/*
 * Stand-in for the older host's proxy API: a repository was added to the registry.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.appevents.AbstractEvent;

public class RepositoryRegistryEventAdd
    extends AbstractEvent<RepositoryRegistry>
    implements RepositoryRegistryRepositoryEvent
{
  private final Repository repository;

  public RepositoryRegistryEventAdd(final RepositoryRegistry registry, final Repository repository) {
    super(registry);
    this.repository = repository;
  }

  @Override
  public Repository getRepository() {
    return repository;
  }
}
