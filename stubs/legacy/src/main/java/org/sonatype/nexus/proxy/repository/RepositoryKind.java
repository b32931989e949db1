/*
 * Stand-in for the older host's repository API: the kind of a repository, as the facets it offers.
 */
package org.sonatype.nexus.proxy.repository;

public interface RepositoryKind
{
  boolean isFacetAvailable(Class<?> facet);

  /**
   * The type of repository this mainly is.
   */
  Class<?> getMainFacet();
}
