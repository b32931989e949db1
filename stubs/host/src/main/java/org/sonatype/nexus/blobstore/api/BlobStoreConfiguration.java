/*
 * Stand-in for the host's blob store API: a blob store's name, type and type-specific attributes.
 */
package org.sonatype.nexus.blobstore.api;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface BlobStoreConfiguration
{
  String getName();

  void setName(String name);

  String getType();

  void setType(String type);

  Map<String, Map<String, Object>> getAttributes();

  void setAttributes(Map<String, Map<String, Object>> attributes);

  /**
   * Whether new blobs may be written to the store.
   */
  boolean isWritable();

  void setWritable(boolean writable);

  /**
   * A copy of this configuration under another name.
   */
  BlobStoreConfiguration copy(String name);

  /**
   * The attributes under the key, made empty when absent.
   */
  default NestedAttributesMap attributes(final String key) {
    return new NestedAttributesMap(key, getAttributes().computeIfAbsent(key, k -> new HashMap<>()));
  }
}
