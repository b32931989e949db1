/*
 * Stand-in for the host's negative cache facet (the stand-in caches no "not found" answers).
 */
package org.sonatype.nexus.repository.cache;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface NegativeCacheFacet
    extends Facet
{
}
