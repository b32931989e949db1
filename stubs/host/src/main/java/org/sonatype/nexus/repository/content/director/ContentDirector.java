/*
 * Stand-in for the host's content move API: whether a format's components may move between repositories, and
 * what follows a move.
 */
package org.sonatype.nexus.repository.content.director;

import java.util.List;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

public interface ContentDirector
{
  boolean allowMoveTo(Repository destination);

  boolean allowMoveTo(FluentComponent component, Repository destination);

  boolean allowMoveFrom(Repository source);

  default Component afterMove(final Component component, final Repository destination) {
    return component;
  }

  /**
   * Done before the component's assets move (nothing by default); the component to move.
   */
  default Component beforeMove(
      final Component component,
      final List<? extends Asset> assets,
      final Repository source,
      final Repository destination)
  {
    return component;
  }

  /**
   * Whether the component may be deployed again over itself: when the repository's write policy
   * (storage.writePolicy) is ALLOW, the default.
   */
  default boolean redeployAllowed(final Repository repository, final Component component) {
    String policy = repository.getConfiguration().attributes("storage").get("writePolicy", String.class);
    return policy == null || WritePolicy.ALLOW.name().equalsIgnoreCase(policy);
  }
}
