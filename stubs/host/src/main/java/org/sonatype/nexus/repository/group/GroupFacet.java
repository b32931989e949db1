/*
 * Stand-in for the host's group API: a repository answering from its member repositories, in order.
 */
package org.sonatype.nexus.repository.group;

import java.util.List;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;

@Facet.Exposed
public interface GroupFacet
    extends Facet
{
  boolean member(Repository repository);

  List<Repository> members();

  /**
   * The members and, for member groups, their members in turn (each once, in order).
   */
  default List<Repository> allMembers() {
    List<Repository> all = new java.util.ArrayList<>();
    for (Repository member : members()) {
      if (!all.contains(member)) {
        all.add(member);
      }
      member.optionalFacet(GroupFacet.class).ifPresent(group -> group.allMembers().stream()
          .filter(nested -> !all.contains(nested)).forEach(all::add));
    }
    return all;
  }

  /**
   * Notes content the group made (merged from its members) as made now.
   */
  void maintainCacheInfo(AttributesMap attributes);
}
