/*
 * Stand-in for the older host's proxy API: a proxy repository cached an item fetched from its remote.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemEventCache
    extends RepositoryItemEvent
{
  public RepositoryItemEventCache(final Repository repository, final StorageItem item) {
    super(repository, item);
  }
}
