/*
 * Stand-in for the older host's repository API: decides which items a walk processes and which
 * collections it descends into.
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public interface WalkerFilter
{
  boolean shouldProcess(WalkerContext context, StorageItem item);

  boolean shouldProcessRecursively(WalkerContext context, StorageCollectionItem coll);
}
