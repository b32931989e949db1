/*
 * Stand-in for the older host's proxy API: many items were removed from a repository at once.
 */
package org.sonatype.nexus.proxy.events;

import java.util.Collection;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemBatchEventRemoved
    extends RepositoryItemBatchEvent
{
  public RepositoryItemBatchEventRemoved(final Repository repository, final Collection<StorageItem> items) {
    super(repository, items);
  }
}
