/*
 * Stand-in for the older host's repository API: the filter of a walk that processes every item and
 * descends into every collection, except the hidden ones (a path segment starting with a dot).
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public class DefaultStoreWalkerFilter
    implements WalkerFilter
{
  @Override
  public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
    return !item.getPath().contains("/.");
  }

  @Override
  public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem coll) {
    return !coll.getPath().contains("/.");
  }
}
