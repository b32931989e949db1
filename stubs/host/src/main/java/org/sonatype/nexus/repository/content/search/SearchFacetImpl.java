/*
 * Stand-in for the host's search facet: attached as recipes ask; the stand-in indexes nothing.
 */
package org.sonatype.nexus.repository.content.search;

import org.sonatype.nexus.repository.FacetSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SearchFacetImpl
    extends FacetSupport
    implements SearchFacet
{
}
