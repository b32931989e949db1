/*
 * Stand-in for the older host's proxy API: an item was deleted.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemEventDelete
    extends RepositoryItemEvent
{
  public RepositoryItemEventDelete(final Repository repository, final StorageItem item) {
    super(repository, item);
  }
}
