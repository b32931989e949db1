/*
 * Stand-in for the host's state guard aspect, as called by woven code: proceeds with a guarded method when its
 * target is in one of the allowed states, else refuses with InvalidStateException.
 */
package org.sonatype.nexus.common.stateguard;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;

public class GuardedAspect
{
  private static final GuardedAspect INSTANCE = new GuardedAspect();

  public static GuardedAspect aspectOf() {
    return INSTANCE;
  }

  public Object around(final ProceedingJoinPoint point, final Guarded guarded) throws Throwable {
    if (point.getTarget() instanceof StateGuardAware target) {
      String state = target.getCurrentState();
      if (!Arrays.asList(guarded.by()).contains(state)) {
        throw new InvalidStateException(state, guarded.by());
      }
    }
    return point.proceed();
  }
}
