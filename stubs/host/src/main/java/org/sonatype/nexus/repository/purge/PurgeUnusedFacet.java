/*
 * Stand-in for the host's purge facet (the stand-in runs no purge task).
 */
package org.sonatype.nexus.repository.purge;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface PurgeUnusedFacet
    extends Facet
{
}
