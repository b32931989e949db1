/*
 * JSON shape of a schema 1 manifest, with property order fixed and null members omitted. History
 * wraps the pre-escaped v1Compatibility text, and FsLayer holds one blobSum.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"schemaVersion", "name", "tag", "architecture", "fsLayers", "history", "signatures"})
public record V2ManifestSchema1(int schemaVersion, String name, String tag, String architecture, List<FsLayer> fsLayers, List<History> history, List<Map<String, Object>> signatures) {

  public record History(String v1Compatibility) {}
  public record FsLayer(String blobSum) {}
}
