/*
 * Holds the Docker format constants and the check that decides whether an asset is a manifest the
 * evaluation services act on.
 */
package com.telralix.nexus.clm.firewall.docker;

import org.sonatype.nexus.repository.content.Asset;

/**
 * Utility class for Docker manifest evaluation.
 */
public class DockerManifestEvaluationUtils
{
  public static final String DOCKER_FORMAT = "docker";

  public static final String DOCKER_MANIFEST_ASSET_KIND = "MANIFEST";

  private DockerManifestEvaluationUtils() {
    // Utility class, no instantiation.
  }

  /**
   * Returns false for null assets, for other kinds and for manifests with no component. Callers
   * rely on true to make component().get() succeed.
   */
  public static boolean isDockerManifest(final Asset asset) {
    if (asset != null && DOCKER_MANIFEST_ASSET_KIND.equals(asset.kind()) &&
        asset.component().isPresent()) {
      return true;
    }

    return false;
  }
}
