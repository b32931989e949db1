/*
 * Stand-in for the host's blob store API: a blob store's name, type and type-specific attributes.
 */
package org.sonatype.nexus.blobstore.api;

import java.util.Map;

public interface BlobStoreConfiguration
{
  String getName();

  void setName(String name);

  String getType();

  void setType(String type);

  Map<String, Map<String, Object>> getAttributes();

  void setAttributes(Map<String, Map<String, Object>> attributes);
}
