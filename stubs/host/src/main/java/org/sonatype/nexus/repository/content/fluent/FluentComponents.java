/*
 * Stand-in for the host's fluent content API: the components of a repository.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.content.Component;

public interface FluentComponents
{
  FluentComponentBuilder name(String name);

  /**
   * The versions of the components with this namespace and name.
   */
  Collection<String> versions(String namespace, String name);

  FluentComponent with(Component component);

  /**
   * The component of this repository with the (external) id.
   */
  Optional<FluentComponent> find(EntityId id);

  /**
   * The components a SQL filter over their columns takes, its values given as #{filterParams.<key>}.
   */
  FluentQuery<FluentComponent> byFilter(String filter, Map<String, Object> filterParams);

  /**
   * A page of the repository's components.
   */
  default org.sonatype.nexus.common.entity.Continuation<FluentComponent> browse(final int limit,
                                                                             final String continuationToken)
  {
    return byFilter("TRUE", Map.of()).browse(limit, continuationToken);
  }

  /**
   * A page of the repository's components (their assets are read with each component).
   */
  default org.sonatype.nexus.common.entity.Continuation<FluentComponent> browseWithAssets(
      final int limit,
      final String continuationToken)
  {
    return browse(limit, continuationToken);
  }

  /**
   * How many components the repository has.
   */
  default int count() {
    return (int) org.sonatype.nexus.common.entity.Continuations.streamOf(this::browse).count();
  }
}
