/*
 * Stand-in for the older host's goodies library (its fork of Guava's event bus): one @Subscribe method of a
 * registered object. Calls are serialized unless the method allows concurrent events.
 */
package org.sonatype.sisu.goodies.eventbus.internal.guava;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.google.common.eventbus.AllowConcurrentEvents;

import static com.google.common.base.Preconditions.checkNotNull;

public class EventHandler
{
  private final Object target;

  private final Method method;

  private final boolean concurrent;

  public EventHandler(final Object target, final Method method) {
    this.target = checkNotNull(target);
    this.method = checkNotNull(method);
    this.concurrent = method.isAnnotationPresent(AllowConcurrentEvents.class);
    method.setAccessible(true);
  }

  public Object getTarget() {
    return target;
  }

  /**
   * Whether the method takes events of the given type.
   */
  public boolean accepts(final Class<?> eventType) {
    return method.getParameterTypes()[0].isAssignableFrom(eventType);
  }

  public void handleEvent(final Object event) throws InvocationTargetException {
    if (concurrent) {
      invoke(event);
    }
    else {
      synchronized (this) {
        invoke(event);
      }
    }
  }

  private void invoke(final Object event) throws InvocationTargetException {
    try {
      method.invoke(target, event);
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException("Method became inaccessible: " + method, e);
    }
  }

  @Override
  public String toString() {
    return "[" + target + "." + method.getName() + "]";
  }
}
