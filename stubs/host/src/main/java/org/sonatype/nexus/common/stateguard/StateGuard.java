/*
 * Stand-in for the host's state guard: tells the state of the component it guards.
 */
package org.sonatype.nexus.common.stateguard;

import java.util.Arrays;

import org.slf4j.Logger;

public class StateGuard
{
  private final StateGuardAware guarded;

  private volatile String current;

  private String failure;

  private Logger logger;

  public StateGuard(final StateGuardAware guarded) {
    this.guarded = guarded;
  }

  public String getCurrent() {
    return guarded != null ? guarded.getCurrentState() : current;
  }

  /**
   * Refuses with {@link InvalidStateException} unless the current state is one of the allowed ones.
   */
  public void ensure(final String... allowed) {
    String state = getCurrent();
    if (!Arrays.asList(allowed).contains(state)) {
      throw new InvalidStateException(state, allowed);
    }
  }

  /**
   * Moves a guard made by the {@link Builder} to the given state.
   */
  public void transition(final String to) {
    if (logger != null) {
      logger.debug("State: {} -> {}", current, to);
    }
    current = to;
  }

  /**
   * The state a failed transition leaves, or null to keep the state.
   */
  public String getFailure() {
    return failure;
  }

  /**
   * Makes a guard holding its own state, for {@link Transitions} methods.
   */
  public static class Builder
  {
    private final StateGuard guard = new StateGuard(null);

    public Builder logger(final Logger logger) {
      guard.logger = logger;
      return this;
    }

    public Builder initial(final String initial) {
      guard.current = initial;
      return this;
    }

    public Builder failure(final String failure) {
      guard.failure = failure;
      return this;
    }

    public StateGuard create() {
      return guard;
    }
  }

  public boolean is(final String state) {
    return state.equals(getCurrent());
  }
}
