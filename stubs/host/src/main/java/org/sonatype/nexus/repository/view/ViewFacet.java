/*
 * Stand-in for the host's view API: the facet that answers requests to a repository.
 */
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface ViewFacet
    extends Facet
{
  Response dispatch(Request request) throws Exception;

  /**
   * Dispatches a request that reached this repository through another one (a group), whose context is given.
   */
  Response dispatch(Request request, @Nullable Context parent) throws Exception;
}
