package org.sonatype.nexus.repository.docker.internal.datastore;

import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;

/**
 * The content of a Docker repository: blobs under "/v2/-/blobs/&lt;digest&gt;", manifests under
 * "/v2/&lt;name&gt;/manifests/&lt;digest&gt;" and, as the single asset of the image's component of that tag,
 * "/v2/&lt;name&gt;/manifests/&lt;tag&gt;"; V1 images and tags under "/v1/".
 */
@Facet.Exposed
public interface DockerContentFacet
    extends ContentFacet
{
  /**
   * The key of the Docker attributes of assets and components.
   */
  String DOCKER = "docker";

  /**
   * The digest of an asset's content (blobs and manifests).
   */
  String CONTENT_DIGEST = "content_digest";

  /**
   * The image name of a component.
   */
  String IMAGE_NAME = "imageName";

  /**
   * The image id of a V1 tag's component.
   */
  String LAYER_ID = "layerId";

  String BLOBS_PREFIX = "/v2/-/blobs/";

  static String blobPath(final Object digest) {
    return BLOBS_PREFIX + digest;
  }

  static String manifestPath(final String name, final Object reference) {
    return "/v2/" + name + "/manifests/" + reference;
  }

  /**
   * Whether the tag "latest" may be deployed again where the write policy refuses redeploying
   * (docker.latestPolicy).
   */
  boolean canUpdateLatest();

  Optional<FluentAsset> findAsset(String path);

  /**
   * The content of the asset at the path.
   */
  Optional<Content> get(String path);
}
