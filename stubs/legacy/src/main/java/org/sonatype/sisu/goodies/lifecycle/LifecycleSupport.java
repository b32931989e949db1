/*
 * Stand-in for the older host's goodies library: base of the components with a lifecycle: start and stop run
 * doStart and doStop once each, and ensureStarted guards the members that need the component
 * started.
 */
package org.sonatype.sisu.goodies.lifecycle;

import org.sonatype.sisu.goodies.common.ComponentSupport;

public abstract class LifecycleSupport
    extends ComponentSupport
    implements Lifecycle
{
  private volatile boolean started;

  @Override
  public synchronized void start() throws Exception {
    if (!started) {
      doStart();
      started = true;
    }
  }

  @Override
  public synchronized void stop() throws Exception {
    if (started) {
      doStop();
      started = false;
    }
  }

  public boolean isStarted() {
    return started;
  }

  public boolean isStopped() {
    return !started;
  }

  /**
   * Whether the component can be reset (doReset), e.g. after a failed start; not by default.
   */
  protected boolean isResettable() {
    return false;
  }

  protected void doReset() throws Exception {
  }

  protected void ensureStarted() {
    if (!started) {
      throw new IllegalStateException("Not started: " + getClass().getName());
    }
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }
}
