/*
 * Stand-in for the older host's proxy API: an event of the repository registry about one
 * repository (added, removed).
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryRegistryRepositoryEvent
    extends RepositoryRegistryEvent
{
  Repository getRepository();
}
