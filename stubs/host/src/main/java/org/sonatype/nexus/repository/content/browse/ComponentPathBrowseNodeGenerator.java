/*
 * Stand-in for the host's browse tree generator: an asset's place in the tree is the segments of its path.
 */
package org.sonatype.nexus.repository.content.browse;

import java.util.Arrays;
import java.util.List;

import org.sonatype.nexus.repository.browse.node.BrowsePath;
import org.sonatype.nexus.repository.browse.node.BrowsePathBuilder;
import org.sonatype.nexus.repository.content.Asset;

public class ComponentPathBrowseNodeGenerator
{
  public List<BrowsePath> computeAssetPaths(final Asset asset) {
    return BrowsePathBuilder.fromPaths(
        Arrays.stream(asset.path().split("/")).filter(segment -> !segment.isEmpty()).toList(), false);
  }

  protected String lastSegment(final String path) {
    int slash = path.lastIndexOf('/', path.endsWith("/") ? path.length() - 2 : path.length() - 1);
    return path.substring(slash + 1);
  }
}
