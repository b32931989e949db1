/*
 * Stand-in for the older host's proxy API: an item was deleted by a request aimed at it (not as part of deleting
 * the collection holding it).
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemEventDeleteRoot
    extends RepositoryItemEventDelete
{
  public RepositoryItemEventDeleteRoot(final Repository repository, final StorageItem item) {
    super(repository, item);
  }
}
