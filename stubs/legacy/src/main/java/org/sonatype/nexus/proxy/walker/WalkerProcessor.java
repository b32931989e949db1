/*
 * Stand-in for the older host's repository API: does the work of a walk on each item the filter
 * lets through.
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageItem;

public interface WalkerProcessor
{
  void processItem(WalkerContext context, StorageItem item) throws Exception;
}
