/*
 * Stand-in for the older host's repository API: an item (file, link, collection) of a repository.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.RequestContext;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.attributes.Attributes;

public interface StorageItem
{
  RepositoryItemUid getRepositoryItemUid();

  ResourceStoreRequest getResourceStoreRequest();

  String getPath();

  /**
   * The last segment of the path.
   */
  String getName();

  /**
   * When the item was last changed, in milliseconds.
   */
  long getModified();

  Attributes getRepositoryItemAttributes();

  String getRepositoryId();

  /**
   * The path of the folder holding the item.
   */
  String getParentPath();

  /**
   * Whether the content is made on request (not stored).
   */
  boolean isContentGenerated();

  void setRepositoryItemUid(RepositoryItemUid uid);

  RequestContext getItemContext();

  /**
   * When a client last asked for the item, in milliseconds; 0 when never.
   */
  long getLastRequested();

  /**
   * When a proxy last checked the item against its remote, in milliseconds; 0 when never.
   */
  long getRemoteChecked();
}
