/*
 * Stand-in for the host's negative cache facet: attached as recipes ask, it keeps nothing.
 */
package org.sonatype.nexus.repository.cache.internal;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.cache.NegativeCacheFacet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NegativeCacheFacetImpl
    extends FacetSupport
    implements NegativeCacheFacet
{
}
