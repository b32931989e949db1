/*
 * Stand-in for the host's routing rule API: a named rule matching request paths by regular expressions.
 */
package org.sonatype.nexus.repository.routing;

import java.util.List;

import org.sonatype.nexus.common.entity.EntityId;

public class RoutingRule
{
  private EntityId id;

  private final String name;

  private final String description;

  private final RoutingMode mode;

  private final List<String> matchers;

  public RoutingRule(final String name, final String description, final RoutingMode mode, final List<String> matchers) {
    this.name = name;
    this.description = description;
    this.mode = mode;
    this.matchers = matchers;
  }

  public EntityId id() {
    return id;
  }

  public RoutingRule id(final EntityId id) {
    this.id = id;
    return this;
  }

  public String name() {
    return name;
  }

  public String description() {
    return description;
  }

  public RoutingMode mode() {
    return mode;
  }

  public List<String> matchers() {
    return matchers;
  }
}
