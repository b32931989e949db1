/*
 * Wraps event dispatch so that a handler's failure is logged with the event and the handler. The
 * handler's underlying exception is then rethrown, unwrapped from InvocationTargetException.
 * Subclasses can override handleDispatchFailure to change that behaviour.
 */
package com.telralix.nexus.plugins.smartproxy.internal;

import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.sonatype.sisu.goodies.common.Loggers;
import org.sonatype.sisu.goodies.eventbus.internal.guava.EventBus;
import org.sonatype.sisu.goodies.eventbus.internal.guava.EventHandler;

/**
 * Extended {@link EventBus} w/ support for custom {@link #handleDispatchFailure}.
 *
 */
public class ExtEventBus
    extends EventBus
{
  @NonNls
  protected final Logger log;

  public ExtEventBus() {
    log = Loggers.getLogger(getClass());
  }

  public ExtEventBus(final String identifier) {
    super(identifier);
    // Appends the identifier to the class name, so each named bus logs under its own logger.
    log = Loggers.getLogger(getClass().getName() + "." + identifier);
  }

  @Override
  protected void dispatch(final Object event, final EventHandler handler) {
    try {
      handler.handleEvent(event);
    }
    catch (InvocationTargetException e) {
      handleDispatchFailure(event, handler, e);
    }
  }

  protected void handleDispatchFailure(final Object event, final EventHandler handler, final InvocationTargetException cause) {
    log.warn("Dispatch of event={} to handler={} failed", event, handler, cause);
    // Rethrows the handler's own exception instead of the reflective wrapper; a checked exception
    // is wrapped in a RuntimeException by Throwables.propagate.
    throw Throwables.propagate(cause.getTargetException());
  }
}
