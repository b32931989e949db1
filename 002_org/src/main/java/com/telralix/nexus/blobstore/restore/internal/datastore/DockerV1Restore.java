/*
 * Restores Docker v1 registry assets and is registered under the "v1" qualifier that the restore
 * strategy looks up. The constructor passes its four path parsers to the support base class, and
 * doRestore tries the path classifiers in a fixed order, handing the blob to the first matching
 * restore method on the facet. Only tag paths and the tags listing require a component.
 */
package com.telralix.nexus.blobstore.restore.internal.datastore;

import com.telralix.nexus.blobstore.restore.internal.DockerV1RestoreSupport;

import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Singleton
@Component
@Qualifier(DockerV1Restore.NAME)
public class DockerV1Restore extends DockerV1RestoreSupport implements DockerRestore
{
  static final String NAME = "v1";

  /**
   * The "{id:.+}" form lets a repository id span slashes, so
   * "/v1/repositories/library/ubuntu/images" gives the id "library/ubuntu".
   */
  private static final TokenParser imagesTokenParser = new TokenParser("/v1/repositories/{id:.+}/images");

  /**
   * Splits an image metadata path such as "/v1/images/abc/json" into the id and extension tokens
   * that doRestore passes to the facet.
   */
  private static final TokenParser layerMetadataParser = new TokenParser("/v1/images/{id}/{extension}");

  private static final TokenParser tagParser = new TokenParser("/v1/repositories/{id:.+}/tags/{tag}");

  private static final TokenParser tagsParser = new TokenParser("/v1/repositories/{id:.+}/tags");

  public DockerV1Restore() {
    super(tagParser, tagsParser, layerMetadataParser, imagesTokenParser);
  }

  @Override
  public void doRestore(final Blob assetBlob, final DockerRestoreFacet facet, final String blobName) {
    // Keeps the tokens from whichever parse succeeded last, so each branch reads only the values
    // its own parser produced.
    Map<String, String> token;
    // The checks run in this order and the first match wins, so reordering them can change which
    // facet method gets a path that more than one parser accepts.
    if (isImages(blobName)) {
      facet.restoreV1Image(blobName, assetBlob);
    }
    else if ((token = parseLayerMetadata(blobName)) != null) {
      facet.restoreV1LayerMetadata(blobName, assetBlob, token.get("id"), token.get("extension"));
    }
    else if ((token = parseLayerContent(blobName)) != null) {
      facet.restoreV1LayerContent(blobName, assetBlob, token.get("id"), token.get("extension"));
    }
    else if ((token = parseLayerAncestry(blobName)) != null) {
      facet.restoreV1LayerAncestry(blobName, assetBlob, token.get("id"), token.get("extension"));
    }
    else if ((token = parseTag(blobName)) != null) {
      facet.restoreV1Tag(blobName, assetBlob, token.get("id"), token.get("tag"));
    }
    else if (isTags(blobName)) {
      facet.restoreV1Tags(blobName, assetBlob);
    }
    else {
      log.warn("Unable to determine the asset type for restore {}", blobName);
    }
  }

  /**
   * Only specific docker assets require an associated docker component to be created.
   *
   * @param blobName docker asset path
   * @return true if docker asset requires a docker component.
   */
  @Override
  public boolean requiresComponent(final String blobName) {
    // Same as parseTag(blobName) != null || isTags(blobName): "/v1/repositories/x/tags/latest" and
    // "/v1/repositories/x/tags" need a component, while image and layer paths do not.
    return !(parseTag(blobName) == null && !isTags(blobName));
  }
}
