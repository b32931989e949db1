/*
 * Stand-in for the host's state guard: a lifecycle component that tells its state (new, started or stopped).
 */
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.lifecycle.LifecycleSupport;

public abstract class StateGuardLifecycleSupport
    extends LifecycleSupport
    implements StateGuardAware
{
  private volatile String state = "NEW";

  @Override
  public String getCurrentState() {
    return state;
  }

  @Override
  public synchronized void start() throws Exception {
    super.start();
    state = "STARTED";
  }

  @Override
  public synchronized void stop() throws Exception {
    super.stop();
    state = "STOPPED";
  }
}
