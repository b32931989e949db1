/*
 * Stand-in for the host's fluent content API: a stored component.
 */
package org.sonatype.nexus.repository.content.facet;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.store.ComponentData;

class FluentComponentImpl
    implements FluentComponent
{
  private final ComponentData component;

  FluentComponentImpl(final ComponentData component) {
    this.component = component;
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
