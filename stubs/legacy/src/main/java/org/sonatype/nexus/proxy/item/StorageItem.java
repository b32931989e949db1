/*
 * Stand-in for the older host's repository API: an item (file, link, collection) of a repository.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.ResourceStoreRequest;

public interface StorageItem
{
  RepositoryItemUid getRepositoryItemUid();

  ResourceStoreRequest getResourceStoreRequest();

  String getPath();

  /**
   * The last segment of the path.
   */
  String getName();
}
