/*
 * Stand-in for the older host's goodies library: starts its components in the order they were
 * added, stops them in the reverse order.
 */
package org.sonatype.sisu.goodies.lifecycle;

public interface LifecycleManager
    extends Lifecycle
{
  void add(LifecycleAware... components);
}
