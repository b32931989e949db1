/*
 * Stand-in for the older host's repository API: does the work of a walk on each item the filter
 * lets through.
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public interface WalkerProcessor
{
  void processItem(WalkerContext context, StorageItem item) throws Exception;

  /**
   * Called once before the walk starts, and once after it ended; nothing by default.
   */
  default void beforeWalk(WalkerContext context) throws Exception {
  }

  default void afterWalk(WalkerContext context) throws Exception {
  }

  /**
   * Called on entering a collection the filter lets the walk into, and on leaving it.
   */
  default void onCollectionEnter(WalkerContext context, StorageCollectionItem coll) throws Exception {
  }

  default void onCollectionExit(WalkerContext context, StorageCollectionItem coll) throws Exception {
  }
}
