/*
 * Stand-in for the host's thread helpers: a callable that runs with the logging MDC of the thread that made it.
 */
package org.sonatype.nexus.thread.internal;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

public class MDCAwareCallable<T>
    implements Callable<T>
{
  private final Callable<T> delegate;

  private final Map<String, String> context = MDC.getCopyOfContextMap();

  public MDCAwareCallable(final Callable<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  public T call() throws Exception {
    Map<String, String> previous = MDC.getCopyOfContextMap();
    if (context != null) {
      MDC.setContextMap(context);
    }
    try {
      return delegate.call();
    }
    finally {
      if (previous != null) {
        MDC.setContextMap(previous);
      }
      else {
        MDC.clear();
      }
    }
  }
}
