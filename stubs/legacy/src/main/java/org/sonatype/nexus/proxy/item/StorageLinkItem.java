/*
 * Stand-in for the older host's repository API: an item pointing at another item; the router
 * dereferences it.
 */
package org.sonatype.nexus.proxy.item;

public interface StorageLinkItem
    extends StorageItem
{
  /**
   * The item the link points at.
   */
  RepositoryItemUid getTarget();
}
