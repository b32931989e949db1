package org.sonatype.nexus.repository.docker.internal.datastore;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;

/**
 * Finding Docker assets in search results by their content digest (attribute docker.content_digest).
 */
public abstract class DockerAssetSearchSupport
{
  /**
   * The asset of the component whose content digest is the digest, null when it has none.
   */
  @Nullable
  protected AssetSearchResult getSearchAssetMatchingContentDigest(
      final ComponentSearchResult component,
      final DockerDigest digest)
  {
    return component.getAssets().stream()
        .filter(asset -> asset.getAttributes().get(DockerContentFacet.DOCKER) instanceof Map<?, ?> docker
            && digest.toString().equals(docker.get(DockerContentFacet.CONTENT_DIGEST)))
        .findFirst()
        .orElse(null);
  }
}
