/*
 * Orders sibling nodes in the terraform browse tree. Nodes are first grouped by the priority level
 * the default comparator assigns, and lower levels sort first. Within levels 1 and 2, names are
 * compared as versions, with case-insensitive order as the fallback when the version comparator
 * rejects a name. Nodes at any other shared level use case-insensitive name order alone.
 */
package com.telralix.nexus.repository.terraform.internal.store.browse;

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
@Qualifier("terraform")
@Scope(SCOPE_PROTOTYPE)
public class TerraformBrowseNodeComparator
    implements BrowseNodeComparator
{
  private final VersionComparator versionComparator;

  @Inject
  public TerraformBrowseNodeComparator(final VersionComparator versionComparator) {
    this.versionComparator = versionComparator;
  }

  @Override
  public int compare(final BrowseNode o1, final BrowseNode o2) {
    int o1Priority = DefaultBrowseNodeComparator.getNodePriorityLevel(o1);
    int o2Priority = DefaultBrowseNodeComparator.getNodePriorityLevel(o2);

    // When both have priority level 1, compare them using the version comparator
    if (o1Priority == 1 && o2Priority == 1) {
      try {
        // Plain case-insensitive order would put 1.10.0 before 1.9.0, because the character 1
        // sorts below 9.
        return versionComparator.compare(o1.getName(), o2.getName());
      }
      catch (IllegalArgumentException e) {
        // Names the version comparator rejects fall back to case-insensitive name order
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    }

    if (o1Priority == o2Priority) {
      if (o1Priority == 2) {
        String name1 = o1.getName();
        String name2 = o2.getName();
        try {
          return versionComparator.compare(name1, name2);
        }
        catch (IllegalArgumentException e) {
          // Fall back to case-insensitive name order
          return name1.compareToIgnoreCase(name2);
        }
      }
      // This returns 0 for names that differ only in case, such as Vpc and vpc.
      return o1.getName().compareToIgnoreCase(o2.getName());
    }
    // The levels differ here, so a level 1 node sorts before a level 3 node whatever their names.
    return Integer.compare(o1Priority, o2Priority);
  }
}
