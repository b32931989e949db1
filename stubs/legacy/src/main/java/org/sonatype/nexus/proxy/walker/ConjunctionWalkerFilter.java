/*
 * Stand-in for the older host's repository API: a walk filter letting through what all its filters
 * let through.
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public class ConjunctionWalkerFilter
    implements WalkerFilter
{
  private final WalkerFilter[] filters;

  public ConjunctionWalkerFilter(final WalkerFilter... filters) {
    this.filters = filters;
  }

  @Override
  public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
    for (WalkerFilter filter : filters) {
      if (!filter.shouldProcess(context, item)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem coll) {
    for (WalkerFilter filter : filters) {
      if (!filter.shouldProcessRecursively(context, coll)) {
        return false;
      }
    }
    return true;
  }
}
