/*
 * Stand-in for the host's search facet (the stand-in keeps no search index).
 */
package org.sonatype.nexus.repository.content.search;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface SearchFacet
    extends Facet
{
}
