/*
 * Orders Swift browse-tree nodes using the priority levels of the default comparator. Nodes on
 * different levels sort by level, and nodes on the same level compare as versions where possible.
 * When the version comparator throws IllegalArgumentException for a name it cannot parse, the
 * order falls back to case-insensitive names.
 */
package com.telralix.nexus.repository.swift.internal.browse;

import com.telralix.nexus.repository.swift.internal.SwiftFormat;

import jakarta.inject.Inject;

import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.browse.node.BrowseNode;
import org.sonatype.nexus.repository.browse.node.BrowseNodeComparator;
import org.sonatype.nexus.repository.browse.node.DefaultBrowseNodeComparator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Qualifier(SwiftFormat.NAME)
@Scope(SCOPE_PROTOTYPE)
public class SwiftBrowseNodeComparator
  implements BrowseNodeComparator
{

  private final VersionComparator versionComparator;

  @Inject
  public SwiftBrowseNodeComparator(final VersionComparator versionComparator) {
    this.versionComparator = versionComparator;
  }

  @Override
  public int compare(final BrowseNode o1, final BrowseNode o2) {
    int o1Priority = DefaultBrowseNodeComparator.getNodePriorityLevel(o1);
    int o2Priority = DefaultBrowseNodeComparator.getNodePriorityLevel(o2);
    // Levels 1 and 2 both use version order with a name fallback. Any other shared level compares
    // names only.
    if (o1Priority == 1 && o2Priority == 1) {
      try {
        return versionComparator.compare(o1.getName(), o2.getName());
      }
      catch (IllegalArgumentException e) {
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    }
    if (o1Priority == o2Priority) {
      if (o1Priority == 2) {
        // compare as versions, falling back to case-insensitive names
        final String name1 = o1.getName();
        final String name2 = o2.getName();
        try {
          return versionComparator.compare(name1, name2);
        }
        catch (IllegalArgumentException e) {
          return name1.compareToIgnoreCase(name2);
        }
      }
      return o1.getName().compareToIgnoreCase(o2.getName());
    }
    else {
      // A lower priority level sorts first: a level-1 node comes before a level-2 node regardless
      // of their names.
      return Integer.compare(o1Priority, o2Priority);
    }
  }

}
