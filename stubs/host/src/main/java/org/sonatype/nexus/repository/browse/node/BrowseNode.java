/*
 * Stand-in for the host's browse tree: a node of a repository's tree.
 */
package org.sonatype.nexus.repository.browse.node;

public interface BrowseNode
{
  String getName();

  boolean hasComponent();

  boolean hasAsset();
}
