/*
 * Stand-in for the host's state guard: tells the state of the component it guards.
 */
package org.sonatype.nexus.common.stateguard;

public class StateGuard
{
  private final StateGuardAware guarded;

  public StateGuard(final StateGuardAware guarded) {
    this.guarded = guarded;
  }

  public String getCurrent() {
    return guarded.getCurrentState();
  }

  public boolean is(final String state) {
    return state.equals(getCurrent());
  }
}
