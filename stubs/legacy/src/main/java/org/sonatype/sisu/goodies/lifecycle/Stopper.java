/*
 * Stand-in for the older host's goodies library: stops components in order; a failure is rethrown unchecked.
 */
package org.sonatype.sisu.goodies.lifecycle;

import com.google.common.base.Throwables;

public final class Stopper
{
  private Stopper() {
  }

  public static void stop(final Lifecycle... components) {
    for (Lifecycle component : components) {
      try {
        component.stop();
      }
      catch (Exception e) {
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
  }
}
