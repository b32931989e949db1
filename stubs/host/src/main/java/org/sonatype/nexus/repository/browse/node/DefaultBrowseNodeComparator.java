/*
 * Stand-in for the host's browse tree order: component nodes (level 1) before folders (level 2) before asset
 * nodes (level 3), each by name without case.
 */
package org.sonatype.nexus.repository.browse.node;

public class DefaultBrowseNodeComparator
    implements BrowseNodeComparator
{
  public static int getNodePriorityLevel(final BrowseNode node) {
    if (node.hasComponent() && !node.hasAsset()) {
      return 1;
    }
    return node.hasAsset() ? 3 : 2;
  }

  @Override
  public int compare(final BrowseNode o1, final BrowseNode o2) {
    int result = Integer.compare(getNodePriorityLevel(o1), getNodePriorityLevel(o2));
    return result != 0 ? result : o1.getName().compareToIgnoreCase(o2.getName());
  }
}
