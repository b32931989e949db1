/*
 * Stand-in for the host's browse tree: orders sibling nodes.
 */
package org.sonatype.nexus.repository.browse.node;

import java.util.Comparator;

public interface BrowseNodeComparator
    extends Comparator<BrowseNode>
{
}
