/*
 * Stand-in for the host's browse facet: the stand-in builds no browse tree, so there is nothing to trim.
 */
package org.sonatype.nexus.repository.content.browse;

import org.sonatype.nexus.repository.FacetSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BrowseFacetImpl
    extends FacetSupport
    implements BrowseFacet
{
  @Override
  public void trimBrowseNodes() {
    log.debug("No browse tree to trim in {}", getRepository().getName());
  }
}
