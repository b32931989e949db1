/*
 * Restores Docker v2 registry assets and is registered under the "v2" qualifier used by the
 * restore strategy. It hands the support base class a manifest parser and the prefixes for blobs,
 * the catalog and tag lists, then sorts each path into one restore call on the facet. Blob paths
 * are checked first, and only manifest-tag paths require a component.
 */
package com.telralix.nexus.blobstore.restore.internal.datastore;

import com.telralix.nexus.blobstore.restore.internal.DockerV2RestoreSupport;

import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Singleton
@Component
@Qualifier(DockerV2Restore.NAME)
public class DockerV2Restore extends DockerV2RestoreSupport implements DockerRestore
{
  static final String NAME = "v2";

  /**
   * Content blobs are stored under this shared path rather than under a repository name.
   */
  private static final String BLOBS_PREFIX = "/v2/-/blobs/";

  private static final String CATALOG_NAME = "/v2/_catalog";

  /**
   * "{name:.+}" takes multi-segment names, so "/v2/library/nginx/manifests/latest" gives name
   * "library/nginx" and tag "latest".
   */
  private static final TokenParser manifestTokenParser = new TokenParser("/v2/{name:.+}/manifests/{tag}");

  private static final String TAG_LIST_PREFIX = "/v2";

  public DockerV2Restore() {
    super(manifestTokenParser, CATALOG_NAME, BLOBS_PREFIX, TAG_LIST_PREFIX);
  }


  @Override
  public void doRestore(final Blob blob, final DockerRestoreFacet facet, final String blobName) {
    Map<String, String> token;
    // The first test that passes decides the restore call, so the blob prefix test runs before any
    // manifest parsing.
    if (isBlob(blobName)) {
      facet.restoreV2Blob(blobName, blob);
    }
    else if ((token = parseManifest(blobName)) != null) {
      facet.restoreV2Manifest(blobName, blob, token.get("name"));
    }
    else if ((token = parseManifestTag(blobName)) != null) {
      // Tag restore takes only the name and tag tokens, not the blob path.
      facet.restoreV2Tag(blob, token.get("name"), token.get("tag"));
    }
    else if (isCatalog(blobName)) {
      facet.restoreV2Catalog(blobName, blob);
    }
    else if (isTagList(blobName)) {
      facet.restoreV2TagsList(blobName, blob);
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
    // A manifest path that parseManifest accepts does not need a component here; only a path that
    // parseManifestTag accepts does.
    if (parseManifestTag(blobName) != null) {
      return true;
    }
    return false;
  }
}
