/*
 * Stand-in for the older host's repository API: a kind made of a main facet and further facets.
 */
package org.sonatype.nexus.proxy.repository;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class DefaultRepositoryKind
    implements RepositoryKind
{
  private final Class<?> mainFacet;

  private final Set<Class<?>> facets = new LinkedHashSet<>();

  public DefaultRepositoryKind(final Class<?> mainFacet, final Collection<Class<?>> facets) {
    this.mainFacet = mainFacet;
    this.facets.add(mainFacet);
    if (facets != null) {
      this.facets.addAll(facets);
    }
  }

  @Override
  public Class<?> getMainFacet() {
    return mainFacet;
  }

  /**
   * True when one of the facets is (or extends) the asked one.
   */
  @Override
  public boolean isFacetAvailable(final Class<?> facet) {
    for (Class<?> f : facets) {
      if (facet.isAssignableFrom(f)) {
        return true;
      }
    }
    return false;
  }
}
