package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.uid.IsHiddenAttribute;

/**
 * Utility methods for working with {@link StorageItem}.
 * 
 */
public class RepositoryItemUtil
{
  private RepositoryItemUtil() {
  }

  /**
   * Check a storage item is auditable
   */
  public static boolean isItemAuditable(final StorageItem item) {
    // Auditable items are file items with an auditable path whose uid is not marked hidden.
    return (item instanceof StorageFileItem
        && isItemAuditable(item.getPath())
        && !item.getRepositoryItemUid().getBooleanAttributeValue(IsHiddenAttribute.class));
  }

  /**
   * Check a path is auditable
   */
  public static boolean isItemAuditable(final String path) {
    // Matching is by suffix, so "a.jar.sha1" is excluded but "a.jar" is not. The path must not be
    // null.
    if (path.endsWith(".sha1") || path.endsWith(".md5") || path.endsWith(".asc")
        || path.endsWith(".pom") || path.endsWith("maven-metadata.xml") || path.endsWith("archetype-catalog.xml")) {
      return false;
    }
    return true;
  }
}
