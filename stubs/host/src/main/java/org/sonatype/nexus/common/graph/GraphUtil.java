/*
 * Stand-in for the host's graph helper: how deep a graph goes below a node.
 */
package org.sonatype.nexus.common.graph;

import java.util.HashSet;
import java.util.Set;

import com.google.common.graph.Graph;

public final class GraphUtil
{
  private GraphUtil() {
  }

  /**
   * The length of the longest path down from the node, added to the given depth (a cycle is followed once).
   */
  public static <N> int depth(final Graph<N> graph, final N node, final int depth) {
    return depth(graph, node, depth, new HashSet<>());
  }

  private static <N> int depth(final Graph<N> graph, final N node, final int depth, final Set<N> path) {
    if (!graph.nodes().contains(node) || !path.add(node)) {
      return depth;
    }
    int deepest = depth;
    for (N successor : graph.successors(node)) {
      if (!path.contains(successor)) {
        deepest = Math.max(deepest, depth(graph, successor, depth + 1, path));
      }
    }
    path.remove(node);
    return deepest;
  }
}
