/*
 * Stand-in for the host's browse facet: the repository's browse tree.
 */
package org.sonatype.nexus.repository.content.browse;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface BrowseFacet
    extends Facet
{
  /**
   * Removes the tree's nodes that lead to nothing.
   */
  void trimBrowseNodes();
}
