/*
 * Stand-in for the host's state guard: a lifecycle component that tells its state (new, started or stopped).
 */
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.lifecycle.LifecycleSupport;

public abstract class StateGuardLifecycleSupport
    extends LifecycleSupport
    implements StateGuardAware
{
  /**
   * The states a guarded component is in.
   */
  public static final class State
  {
    public static final String NEW = "NEW";

    public static final String STARTED = "STARTED";

    public static final String STOPPED = "STOPPED";

    private State() {
    }
  }

  private volatile String state = State.NEW;

  protected StateGuard getStateGuard() {
    return new StateGuard(this);
  }

  @Override
  public String getCurrentState() {
    return state;
  }

  @Override
  public synchronized void start() throws Exception {
    super.start();
    state = State.STARTED;
  }

  @Override
  public synchronized void stop() throws Exception {
    super.stop();
    state = State.STOPPED;
  }
}
