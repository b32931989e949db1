/*
 * Stand-in for the older host's goodies library: something that is started before use and stopped after.
 */
package org.sonatype.sisu.goodies.lifecycle;

public interface Lifecycle
    extends LifecycleAware
{
  void start() throws Exception;

  void stop() throws Exception;

  @Override
  default Lifecycle getLifecycle() {
    return this;
  }
}
