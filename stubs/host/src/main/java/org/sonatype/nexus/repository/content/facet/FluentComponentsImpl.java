/*
 * Stand-in for the host's fluent content API: the components of the facet's repository.
 */
package org.sonatype.nexus.repository.content.facet;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.mybatis.ContinuationArrayList;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentQuery;
import org.sonatype.nexus.repository.content.store.ComponentData;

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

  @Override
  public FluentComponent with(final Component component) {
    return component instanceof FluentComponentImpl fluent ? fluent
        : new FluentComponentImpl(facet, (ComponentData) component);
  }

  @Override
  public Optional<FluentComponent> find(final EntityId id) {
    return facet.stores().components().readComponent(Integer.parseInt(id.getValue()))
        .filter(component -> component.getRepositoryId() == facet.contentRepositoryId())
        .map(component -> new FluentComponentImpl(facet, component));
  }

  @Override
  public FluentQuery<FluentComponent> byFilter(final String filter, final Map<String, Object> filterParams) {
    return (limit, continuationToken) -> {
      ContinuationArrayList<FluentComponent> page = new ContinuationArrayList<>();
      facet.stores().components().browseComponentsByFilter(facet.contentRepositoryId(), limit, continuationToken,
          filter, filterParams).forEach(component -> page.add(new FluentComponentImpl(facet, component)));
      return page;
    };
  }
}
