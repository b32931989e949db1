/*
 * Stand-in for the older host's proxy API: an item was cached by a proxy over an older copy.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemEventCacheUpdate
    extends RepositoryItemEventCache
{
  public RepositoryItemEventCacheUpdate(final Repository repository, final StorageItem item) {
    super(repository, item);
  }
}
