/*
 * Stand-in for the host's fluent content API: the components of the facet's repository.
 */
package org.sonatype.nexus.repository.content.facet;

import java.util.Collection;

import org.sonatype.nexus.repository.content.fluent.FluentComponentBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

class FluentComponentsImpl
    implements FluentComponents
{
  private final ContentFacetSupport facet;

  FluentComponentsImpl(final ContentFacetSupport facet) {
    this.facet = facet;
  }

  @Override
  public FluentComponentBuilder name(final String name) {
    return new FluentComponentBuilderImpl(facet, name);
  }

  @Override
  public Collection<String> versions(final String namespace, final String name) {
    return facet.stores().components().browseVersions(facet.contentRepositoryId(),
        namespace != null ? namespace : "", name);
  }
}
