/*
 * Stand-in for the host's fluent content API: finds or makes the component of given coordinates.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

public interface FluentComponentBuilder
{
  FluentComponentBuilder namespace(String namespace);

  FluentComponentBuilder version(String version);

  FluentComponentBuilder kind(String kind);

  /**
   * The version in a form that sorts as versions do (kept with the component while it is in hand; the stand-in's
   * tables do not store it).
   */
  FluentComponentBuilder normalizedVersion(String normalizedVersion);

  FluentComponentBuilder attributes(String key, Object value);

  FluentComponent getOrCreate();

  Optional<FluentComponent> find();
}
