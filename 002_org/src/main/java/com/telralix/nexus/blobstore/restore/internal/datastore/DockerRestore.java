package com.telralix.nexus.blobstore.restore.internal.datastore;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;

/**
 * Restores the Docker assets of one registry API version ("v1", "v2": the bean's qualifier) from their blobs.
 */
public interface DockerRestore
{
  /**
   * Restores the blob's asset through the Docker restore facet of the blob's repository.
   */
  default void restore(final Blob blob, final DockerRestoreBlobData data) {
    String blobName = data.getBlobName();
    doRestore(blob, data.getRepository().facet(DockerRestoreFacet.class),
        blobName.startsWith("/") ? blobName : "/" + blobName);
  }

  void doRestore(Blob blob, DockerRestoreFacet facet, String blobName);

  boolean requiresComponent(String blobName);
}
