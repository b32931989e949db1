/*
 * Stand-in for the older host's proxy API: an item was stored by a client where there was none before.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemEventStoreCreate
    extends RepositoryItemEventStore
{
  public RepositoryItemEventStoreCreate(final Repository repository, final StorageItem item) {
    super(repository, item);
  }
}
