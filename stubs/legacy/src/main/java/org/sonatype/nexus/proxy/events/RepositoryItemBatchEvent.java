/*
 * Stand-in for the older host's proxy API: base of the events about many items of a repository at once.
 */
package org.sonatype.nexus.proxy.events;

import java.util.Collection;
import java.util.List;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public abstract class RepositoryItemBatchEvent
    extends RepositoryEvent
{
  private final List<StorageItem> items;

  public RepositoryItemBatchEvent(final Repository repository, final Collection<StorageItem> items) {
    super(repository);
    this.items = List.copyOf(items);
  }

  public Collection<StorageItem> getItems() {
    return items;
  }
}
