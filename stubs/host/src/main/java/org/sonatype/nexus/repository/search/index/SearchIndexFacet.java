/*
 * Stand-in for the host's search index: the index of a repository's components (the stand-in searches the stored
 * components directly, so no repository has an index facet).
 */
package org.sonatype.nexus.repository.search.index;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface SearchIndexFacet
    extends Facet
{
  void rebuildIndex();
}
