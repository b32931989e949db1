/*
 * Stand-in for the older host's npm plugin: one version of a package (its entry of the metadata
 * document).
 */
package com.bolyuba.nexus.plugin.npm.service;

import java.util.Map;

public class PackageVersion
{
  private final PackageRoot root;

  private final String version;

  private final Map<String, Object> raw;

  public PackageVersion(final PackageRoot root, final String version, final Map<String, Object> raw) {
    this.root = root;
    this.version = version;
    this.raw = raw;
  }

  public PackageRoot getRoot() {
    return root;
  }

  public String getVersion() {
    return version;
  }

  public Map<String, Object> getRaw() {
    return raw;
  }

  /**
   * The file name of the version's tarball: the last segment of "dist.tarball"; null when not given.
   */
  public String getDistTarballFilename() {
    Object dist = raw != null ? raw.get("dist") : null;
    Object tarball = dist instanceof Map ? ((Map<?, ?>) dist).get("tarball") : null;
    if (tarball == null) {
      return null;
    }
    String url = tarball.toString();
    return url.substring(url.lastIndexOf('/') + 1);
  }
}
