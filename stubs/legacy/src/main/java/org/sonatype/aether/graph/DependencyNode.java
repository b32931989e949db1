/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): a node of a
 * collected dependency graph.
 */
package org.sonatype.aether.graph;

import java.util.List;

public interface DependencyNode
{
  Dependency getDependency();

  List<DependencyNode> getChildren();
}
