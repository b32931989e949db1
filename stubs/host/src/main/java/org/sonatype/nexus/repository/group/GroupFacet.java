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
   * Notes content the group made (merged from its members) as made now.
   */
  void maintainCacheInfo(AttributesMap attributes);
}
