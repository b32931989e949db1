/*
 * Stand-in for the host's upload API: one uploaded file and its fields.
 */
package org.sonatype.nexus.repository.upload;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.repository.view.PartPayload;

public class AssetUpload
{
  private final Map<String, String> fields = new HashMap<>();

  private PartPayload payload;

  public Map<String, String> getFields() {
    return fields;
  }

  public PartPayload getPayload() {
    return payload;
  }

  public void setPayload(final PartPayload payload) {
    this.payload = payload;
  }
}
