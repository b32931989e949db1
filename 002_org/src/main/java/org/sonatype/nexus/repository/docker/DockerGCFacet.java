package org.sonatype.nexus.repository.docker;

import org.sonatype.nexus.repository.Facet;

/**
 * Garbage collection of a Docker repository: manifests no tag refers to and the images only they used.
 */
@Facet.Exposed
public interface DockerGCFacet
    extends Facet
{
  /**
   * Deletes the unused manifests and images deployed more than the offset's hours ago; when asked, without the
   * check that another Docker repository's manifests still name an image (the cross-layers repository usage
   * check).
   */
  void deleteUnusedManifestsAndImages(int deployOffsetHours, boolean skipCrossRepositoryCheck);
}
