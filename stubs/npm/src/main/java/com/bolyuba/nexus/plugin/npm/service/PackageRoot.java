/*
 * Stand-in for the older host's npm plugin: the metadata document of a package (its raw JSON as a
 * map), with its versions.
 */
package com.bolyuba.nexus.plugin.npm.service;

import java.util.LinkedHashMap;
import java.util.Map;

public class PackageRoot
{
  private final String repositoryId;

  private final Map<String, Object> raw;

  public PackageRoot(final String repositoryId, final Map<String, Object> raw) {
    this.repositoryId = repositoryId;
    this.raw = raw;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getName() {
    return (String) raw.get("name");
  }

  public Map<String, Object> getRaw() {
    return raw;
  }

  /**
   * The versions of the document's "versions" object, by version, in its order.
   */
  @SuppressWarnings("unchecked")
  public Map<String, PackageVersion> getVersions() {
    Map<String, PackageVersion> result = new LinkedHashMap<>();
    Object versions = raw.get("versions");
    if (versions instanceof Map) {
      for (Map.Entry<String, Object> entry : ((Map<String, Object>) versions).entrySet()) {
        result.put(entry.getKey(), new PackageVersion(this, entry.getKey(), (Map<String, Object>) entry.getValue()));
      }
    }
    return result;
  }
}
