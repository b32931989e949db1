/*
 * Stand-in for the older host's repository API: the kind of a repository that is a proxy while it
 * has a remote URL and hosted otherwise.
 */
package org.sonatype.nexus.proxy.repository;

import java.util.Collection;

public class MutableProxyRepositoryKind
    implements RepositoryKind
{
  private final ProxyRepository repository;

  private final RepositoryKind sharedFacets;

  private final RepositoryKind hostedKind;

  private final RepositoryKind proxyKind;

  public MutableProxyRepositoryKind(final ProxyRepository repository, final Collection<Class<?>> sharedFacets,
                                    final RepositoryKind hostedKind, final RepositoryKind proxyKind)
  {
    this.repository = repository;
    this.sharedFacets = sharedFacets != null ? new DefaultRepositoryKind(Repository.class, sharedFacets) : null;
    this.hostedKind = hostedKind;
    this.proxyKind = proxyKind;
  }

  private RepositoryKind current() {
    return repository.getRemoteUrl() != null ? proxyKind : hostedKind;
  }

  @Override
  public Class<?> getMainFacet() {
    return current().getMainFacet();
  }

  @Override
  public boolean isFacetAvailable(final Class<?> facet) {
    return current().isFacetAvailable(facet) || (sharedFacets != null && sharedFacets.isFacetAvailable(facet));
  }
}
