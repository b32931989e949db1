/*
 * Stand-in for the host's state guard aspect for Transitions (and Guarded) methods, woven into a module's classes
 * at build time (aspectj-maven-plugin with this module as aspect library): the object's StateGuard must be in a
 * "from" state; the method's return moves it to "to", a throw to the guard's failure state.
 */
package org.sonatype.nexus.common.stateguard;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class TransitionsAspect
{
  private static final TransitionsAspect INSTANCE = new TransitionsAspect();

  // called by the woven code (this class is compiled by javac, so the weaver does not add them)
  public static TransitionsAspect aspectOf() {
    return INSTANCE;
  }

  public static boolean hasAspect() {
    return true;
  }

  @Around("execution(* *(..)) && @annotation(transitions)")
  public Object transition(final ProceedingJoinPoint point, final Transitions transitions) throws Throwable {
    StateGuard guard = stateGuard(point.getThis());
    if (transitions.from().length > 0) {
      guard.ensure(transitions.from());
    }
    try {
      Object result = point.proceed();
      guard.transition(transitions.to());
      return result;
    }
    catch (Throwable e) {
      if (guard.getFailure() != null) {
        guard.transition(guard.getFailure());
      }
      throw e;
    }
  }

  @Around("execution(* *(..)) && @annotation(guarded)")
  public Object guard(final ProceedingJoinPoint point, final Guarded guarded) throws Throwable {
    return GuardedAspect.aspectOf().around(point, guarded);
  }

  private static StateGuard stateGuard(final Object target) throws ReflectiveOperationException {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Method method = type.getDeclaredMethod("getStateGuard");
        method.setAccessible(true);
        return (StateGuard) method.invoke(target);
      }
      catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    throw new IllegalStateException("No state guard: " + target.getClass());
  }
}
