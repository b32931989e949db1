/*
 * Stand-in for the host's browse tree: the steps of a path, each request path ending with "/" except, unless
 * asked, the last.
 */
package org.sonatype.nexus.repository.browse.node;

import java.util.ArrayList;
import java.util.List;

public final class BrowsePathBuilder
{
  private BrowsePathBuilder() {
  }

  public static List<BrowsePath> fromPaths(final List<String> paths, final boolean trailingSlash) {
    List<BrowsePath> result = new ArrayList<>();
    StringBuilder requestPath = new StringBuilder();
    for (int i = 0; i < paths.size(); i++) {
      requestPath.append(paths.get(i));
      if (i < paths.size() - 1 || trailingSlash) {
        requestPath.append('/');
      }
      result.add(new BrowsePath(paths.get(i), requestPath.toString()));
    }
    return result;
  }
}
