/*
 * Stand-in for the host's fluent content API: a stored component.
 */
package org.sonatype.nexus.repository.content.facet;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.ContinuationAware;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.event.component.ComponentDeletedEvent;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.store.ComponentData;
import org.sonatype.nexus.repository.content.store.WrappedContent;

class FluentComponentImpl
    implements FluentComponent, ContinuationAware, WrappedContent<Component>
{
  private final ContentFacetSupport facet;

  private final ComponentData component;

  FluentComponentImpl(final ContentFacetSupport facet, final ComponentData component) {
    this.facet = facet;
    this.component = component;
  }

  @Override
  public Collection<FluentAsset> assets() {
    return facet.stores().assets().browseComponentAssets(facet.contentRepositoryId(), component.getComponentId())
        .stream().map(asset -> (FluentAsset) new FluentAssetImpl(facet, asset)).toList();
  }

  @Override
  public String nextContinuationToken() {
    return component.nextContinuationToken();
  }

  @Override
  public Repository repository() {
    return facet.repository();
  }

  @Override
  public boolean delete() {
    boolean deleted = facet.stores().components().deleteComponent(component.getComponentId());
    if (deleted) {
      facet.post(new ComponentDeletedEvent(facet.repository(), this));
    }
    return deleted;
  }

  @Override
  public FluentComponent withAttribute(final String key, final Object value) {
    component.attributes().set(key, value);
    facet.stores().components().updateComponentAttributes(component);
    return this;
  }

  @Override
  public Component unwrap() {
    return component;
  }

  static Integer idOf(final Component component) {
    if (component instanceof FluentComponentImpl fluent) {
      return fluent.component.getComponentId();
    }
    return ((ComponentData) component).getComponentId();
  }

  @Override
  public String namespace() {
    return component.namespace();
  }

  @Override
  public String name() {
    return component.name();
  }

  @Override
  public String kind() {
    return component.kind();
  }

  @Override
  public String version() {
    return component.version();
  }

  @Override
  public NestedAttributesMap attributes() {
    return component.attributes();
  }

  @Override
  public OffsetDateTime created() {
    return component.created();
  }

  @Override
  public OffsetDateTime lastUpdated() {
    return component.lastUpdated();
  }

  @Override
  public String toString() {
    return component.toString();
  }
}
