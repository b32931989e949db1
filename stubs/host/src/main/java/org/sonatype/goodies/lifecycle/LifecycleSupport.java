/*
 * Stand-in for the host's goodies library: a component with a start and a stop, each run once.
 */
package org.sonatype.goodies.lifecycle;

import org.sonatype.goodies.common.ComponentSupport;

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

  protected boolean isStarted() {
    return started;
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }
}
