package org.sonatype.nexus.repository.docker.datastore.restore;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Facet;

/**
 * Makes the assets of a Docker repository again from their blobs (blob name: the asset's path): V1 images, layer
 * metadata, content and ancestry, tags; V2 blobs, manifests and tags. The catalog and tag lists are made from
 * the tags when asked for, so nothing is restored for them.
 */
@Facet.Exposed
public interface DockerRestoreFacet
    extends Facet
{
  void restoreV1Image(String blobName, Blob blob);

  void restoreV1LayerMetadata(String blobName, Blob blob, String id, String extension);

  void restoreV1LayerContent(String blobName, Blob blob, String id, String extension);

  void restoreV1LayerAncestry(String blobName, Blob blob, String id, String extension);

  void restoreV1Tag(String blobName, Blob blob, String id, String tag);

  void restoreV1Tags(String blobName, Blob blob);

  void restoreV2Blob(String blobName, Blob blob);

  void restoreV2Manifest(String blobName, Blob blob, String name);

  void restoreV2Tag(Blob blob, String name, String tag);

  void restoreV2Catalog(String blobName, Blob blob);

  void restoreV2TagsList(String blobName, Blob blob);
}
