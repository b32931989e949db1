/*
 * Stand-in for the older host's goodies library (its fork of Guava's event bus): hands each posted event to the
 * @Subscribe methods of the registered objects whose parameter type takes it, on the posting thread; an event no
 * method takes is posted again as a DeadEvent. Subclasses may change how a handler is called.
 */
package org.sonatype.sisu.goodies.eventbus.internal.guava;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.eventbus.Subscribe;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class EventBus
{
  private final String identifier;

  private final List<EventHandler> handlers = new CopyOnWriteArrayList<>();

  public EventBus() {
    this("default");
  }

  public EventBus(final String identifier) {
    this.identifier = checkNotNull(identifier);
  }

  public String identifier() {
    return identifier;
  }

  public void register(final Object listener) {
    for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1 && !method.isBridge()) {
          handlers.add(new EventHandler(listener, method));
        }
      }
    }
  }

  public void unregister(final Object listener) {
    handlers.removeIf(handler -> handler.getTarget() == listener);
  }

  public void post(final Object event) {
    boolean delivered = false;
    for (EventHandler handler : handlers) {
      if (handler.accepts(event.getClass())) {
        delivered = true;
        dispatch(event, handler);
      }
    }
    if (!delivered && !(event instanceof DeadEvent)) {
      post(new DeadEvent(this, event));
    }
  }

  /**
   * Calls the handler; a failure of the handler is logged.
   */
  protected void dispatch(final Object event, final EventHandler handler) {
    try {
      handler.handleEvent(event);
    }
    catch (InvocationTargetException e) {
      LoggerFactory.getLogger(getClass()).error("Could not dispatch event {} to handler {}", event, handler,
          e.getTargetException());
    }
  }
}
