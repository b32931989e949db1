package com.telralix.nexus.migrationagent.repository;

import org.sonatype.nexus.proxy.item.StorageItem;

/**
 * {@link StorageItem} filter.
 */
public interface StorageItemFilter
{
  /**
   * Indicate if the given item should be considered.
   *
   * @param item Item to consider.
   *
   * @return {@code true} if items should be considered; {@code false} otherwise.
   */
  boolean accept(StorageItem item);
}
