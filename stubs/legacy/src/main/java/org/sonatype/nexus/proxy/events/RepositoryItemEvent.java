/*
 * Stand-in for the older host's proxy API: base of the events about an item of a repository.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.RequestContext;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public abstract class RepositoryItemEvent
    extends RepositoryEvent
{
  private final StorageItem item;

  public RepositoryItemEvent(final Repository repository, final StorageItem item) {
    super(repository);
    this.item = item;
  }

  public StorageItem getItem() {
    return item;
  }

  /**
   * The request context the item was handled in.
   */
  public RequestContext getItemContext() {
    return item.getItemContext();
  }
}
