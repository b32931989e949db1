/*
 * Stand-in for the host's content move API: whether a format's components may move between repositories, and
 * what follows a move.
 */
package org.sonatype.nexus.repository.content.director;

import org.sonatype.nexus.repository.Repository;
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
}
