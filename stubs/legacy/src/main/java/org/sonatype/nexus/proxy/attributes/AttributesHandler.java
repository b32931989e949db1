/*
 * Stand-in for the older host's repository API: keeps the attributes of a repository's items.
 */
package org.sonatype.nexus.proxy.attributes;

import java.io.IOException;

import org.sonatype.nexus.proxy.item.StorageItem;

public interface AttributesHandler
{
  /**
   * Writes the item's attributes as they are now.
   */
  void storeAttributes(StorageItem item) throws IOException;
}
