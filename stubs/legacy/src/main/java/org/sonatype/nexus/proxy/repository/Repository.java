/*
 * Stand-in for the older host's repository API: a repository.
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.nexus.proxy.ResourceStore;

public interface Repository
    extends ResourceStore
{
  /**
   * This repository as the given facet (for example a Maven repository), or null when it is not
   * one.
   */
  <F> F adaptToFacet(Class<F> facet);
}
