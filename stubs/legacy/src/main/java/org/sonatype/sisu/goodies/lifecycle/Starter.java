/*
 * Stand-in for the older host's goodies library: starts components in order; a failure is rethrown unchecked.
 */
package org.sonatype.sisu.goodies.lifecycle;

import com.google.common.base.Throwables;

public final class Starter
{
  private Starter() {
  }

  public static void start(final Lifecycle... components) {
    for (Lifecycle component : components) {
      try {
        component.start();
      }
      catch (Exception e) {
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
  }
}
