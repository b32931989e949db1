/*
 * Stand-in for the host's purge facet: attached as proxy recipes ask; the stand-in runs no purge task.
 */
package org.sonatype.nexus.repository.purge.internal;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.purge.PurgeUnusedFacet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class PurgeUnusedFacetImpl
    extends FacetSupport
    implements PurgeUnusedFacet
{
}
