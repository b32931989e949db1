/*
 * Stand-in for the host's fluent content API: finds or makes the component of given coordinates (no namespace
 * or version is stored as "").
 */
package org.sonatype.nexus.repository.content.facet;

import java.util.Optional;

import org.sonatype.nexus.repository.content.event.component.ComponentCreatedEvent;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentComponentBuilder;
import org.sonatype.nexus.repository.content.store.ComponentData;

class FluentComponentBuilderImpl
    implements FluentComponentBuilder
{
  private final ContentFacetSupport facet;

  private final ComponentData component = new ComponentData();

  FluentComponentBuilderImpl(final ContentFacetSupport facet, final String name) {
    this.facet = facet;
    component.setName(name);
  }

  @Override
  public FluentComponentBuilder namespace(final String namespace) {
    component.setNamespace(namespace != null ? namespace : "");
    return this;
  }

  @Override
  public FluentComponentBuilder version(final String version) {
    component.setVersion(version != null ? version : "");
    return this;
  }

  @Override
  public FluentComponentBuilder kind(final String kind) {
    component.setKind(kind != null ? kind : "");
    return this;
  }

  @Override
  public FluentComponentBuilder normalizedVersion(final String normalizedVersion) {
    component.setNormalizedVersion(normalizedVersion);
    return this;
  }

  @Override
  public FluentComponentBuilder attributes(final String key, final Object value) {
    component.attributes().set(key, value);
    return this;
  }

  @Override
  public Optional<FluentComponent> find() {
    return facet.stores().components()
        .readCoordinate(facet.contentRepositoryId(), component.namespace(), component.name(), component.version())
        .map(found -> new FluentComponentImpl(facet, found));
  }

  @Override
  public FluentComponent getOrCreate() {
    return find().orElseGet(() -> {
      component.setRepositoryId(facet.contentRepositoryId());
      facet.stores().components().createComponent(component);
      FluentComponentImpl created = new FluentComponentImpl(facet, component);
      facet.post(new ComponentCreatedEvent(facet.repository(), created));
      return created;
    });
  }
}
