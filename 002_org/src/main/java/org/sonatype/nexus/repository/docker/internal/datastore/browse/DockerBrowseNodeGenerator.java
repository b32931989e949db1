/*
 * Builds browse-tree paths for Docker assets from the generic component-path generator and drops
 * every segment whose display name is a single dash. For assets that belong to a component, a
 * segment displayed as "manifests" is relabelled "tags" and its request path is rewritten to
 * match, so tagged manifests appear under a tags folder.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.browse;

import com.google.common.base.Preconditions;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.browse.node.BrowsePath;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.browse.ComponentPathBrowseNodeGenerator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Generates browse navigation paths for Docker specific tree structure.
 */
@Singleton
@Component
@Qualifier("docker")
public class DockerBrowseNodeGenerator
    extends ComponentPathBrowseNodeGenerator
{
  private static final String DASH = "-";

  private static final String DIGEST_MANIFESTS_FOLDER = "manifests";

  private static final String TAG_MANIFESTS_FOLDER = "tags";

  @Override
  public List<BrowsePath> computeAssetPaths(Asset asset) {
    Preconditions.checkNotNull(asset);

    // Assets that belong to a component take the renaming path; assets without one are only
    // filtered.
    if (asset.component().isPresent()) {
      return computeComponentPaths(asset);
    }

    return super.computeAssetPaths(asset).stream()
        .filter(browsePaths -> !DASH.equals(browsePaths.getDisplayName()))
        .collect(Collectors.toList());
  }

  /**
   * docker has a folder 'manifests' in the hierarchy to contain the tags.
   */
  public List<BrowsePath> computeComponentPaths(Asset asset) {
    return super.computeAssetPaths(asset).stream()
        .filter(browsePath -> !DASH.equals(browsePath.getDisplayName()))
        .peek(browsePath -> {
          if (DIGEST_MANIFESTS_FOLDER.equals(browsePath.getDisplayName())) {
            browsePath.setDisplayName(TAG_MANIFESTS_FOLDER);
            String requestPath = browsePath.getRequestPath();
            // Only the last occurrence in the request path is replaced; for example
            // "/v2/app/manifests" becomes "/v2/app/tags", and any earlier "manifests" text stays
            // unchanged.
            int index = requestPath.lastIndexOf(DIGEST_MANIFESTS_FOLDER);
            browsePath.setRequestPath(requestPath.substring(0, index) + TAG_MANIFESTS_FOLDER
                + requestPath.substring(index + DIGEST_MANIFESTS_FOLDER.length()));
          }
        })
        .collect(Collectors.toList());
  }
}
