/*
 * Stand-in for the older host's proxy API: an item was stored by a client over an existing one.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemEventStoreUpdate
    extends RepositoryItemEventStore
{
  public RepositoryItemEventStoreUpdate(final Repository repository, final StorageItem item) {
    super(repository, item);
  }
}
