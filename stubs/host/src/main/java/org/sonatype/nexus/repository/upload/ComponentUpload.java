/*
 * Stand-in for the host's upload API: an upload of a component (its fields and files).
 */
package org.sonatype.nexus.repository.upload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentUpload
{
  private final Map<String, String> fields = new HashMap<>();

  private final List<AssetUpload> assetUploads = new ArrayList<>();

  public Map<String, String> getFields() {
    return fields;
  }

  /**
   * The value of a component field, null when not given.
   */
  public String getField(final String name) {
    return fields.get(name);
  }

  public List<AssetUpload> getAssetUploads() {
    return assetUploads;
  }
}
