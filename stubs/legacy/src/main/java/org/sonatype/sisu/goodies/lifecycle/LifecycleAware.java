/*
 * Stand-in for the older host's goodies library: something with a lifecycle.
 */
package org.sonatype.sisu.goodies.lifecycle;

public interface LifecycleAware
{
  Lifecycle getLifecycle();
}
