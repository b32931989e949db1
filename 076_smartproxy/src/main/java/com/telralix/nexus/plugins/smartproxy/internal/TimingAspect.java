/*
 * Times three event-handling methods of the smart proxy plugin with Java Simon stopwatches, woven
 * in by AspectJ around-advice. Each advice method hands its join point and a fixed stopwatch name
 * to the shared time helper, which records one split per call. The constructor registers callbacks
 * with the global SimonManager so every stopwatch is exposed as a JMX MBean and, when TIMING trace
 * logging is on, its totals are logged periodically.
 */
package com.telralix.nexus.plugins.smartproxy.internal;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.javasimon.Simon;
import org.javasimon.SimonManager;
import org.javasimon.Split;
import org.javasimon.Stopwatch;
import org.javasimon.callback.CallbackSkeleton;
import org.javasimon.jmx.JmxRegisterCallback;
import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Aspect to collect timings.
 */
@Aspect
public class TimingAspect
{
  @NonNls
  private static final Marker TIMING = MarkerFactory.getMarker("TIMING");

  @NonNls
  private static final Logger log = LoggerFactory.getLogger(TimingAspect.class);

  private static boolean isEnabled() {
    return true;
  }

  /**
   * Sampling interval for the trace dump: a stopwatch is logged only when its call counter is a
   * multiple of this, e.g. on the 25th, 50th, 75th stop.
   */
  private final int frequency = 25;

  /**
   * Callbacks are added to the process-wide SimonManager, so constructing a second instance
   * registers a second pair of callbacks.
   */
  public TimingAspect() {
    // Register mbeans for all timings
    SimonManager.callback().addCallback(new JmxRegisterCallback("com.telralix.nexus.plugins")
    {
      @Override
      protected String constructObjectName(final Simon simon) {
        // This yields names such as
        // "com.telralix.nexus.plugins:plugin=nexus-smartproxy-plugin,type=<simon
        // type>,name=event.eventPoster.post".
        return String.format("%s:plugin=%s,type=%s,name=%s", domain, "nexus-smartproxy-plugin", simonType(simon), simon.getName());
      }

      @Override
      public void warning(final String warning, final Exception cause) {
        log.warn(TIMING, warning, cause);
      }

      @Override
      public void message(final String message) {
        log.debug(TIMING, message);
      }
    });

    // Periodically dump current callback timings
    if (log.isTraceEnabled(TIMING)) {
      SimonManager.callback().addCallback(new CallbackSkeleton()
      {
        public void stopwatchStop(final Split split) {
          if (isEnabled()) {
            Stopwatch watch = split.getStopwatch();
            // The counter already includes the split just stopped, so the first dump happens at
            // exactly the 25th call.
            if (watch.getCounter() % frequency == 0) {
              log.trace(TIMING, "{}", watch);
            }
          }
        }

        public void warning(final String warning, final Exception cause) {
          log.warn(TIMING, warning, cause);
        }

        public void message(final String message) {
          log.debug(TIMING, message);
        }
      });
    }
  }

  /**
   * The stopwatch is looked up by name, and SimonManager creates it on first use; stopping the
   * split in finally means calls that throw are still timed before the exception propagates.
   */
  private Object time(final ProceedingJoinPoint thisJoinPoint, final @NonNls String name) throws Throwable {
    Object result;

    if (isEnabled()) {
      Stopwatch watch = SimonManager.getStopwatch(name);
      Split split = watch.start();
      try {
        result = thisJoinPoint.proceed();
      }
      finally {
        split.stop();
      }
    }
    else {
      result = thisJoinPoint.proceed();
    }

    return result;
  }

  /**
   * Every overload of publish matches this pattern, and all of them share one stopwatch.
   */
  @Around("execution(* com.telralix.nexus.plugins.smartproxy.event.internal.EventPublisherImpl.publish(..))")
  public void time_EventPublisher_publish(final ProceedingJoinPoint thisJoinPoint) throws Throwable {
    time(thisJoinPoint, "event.eventPublisher.publish");
  }

  @Around("execution(* com.telralix.nexus.plugins.smartproxy.event.internal.PublishEventInspector.inspect(..))")
  public void time_PublishEventInspector_inspect(final ProceedingJoinPoint thisJoinPoint) throws Throwable {
    time(thisJoinPoint, "event.publishEventInspector.inspect");
  }

  @Around("execution(* com.telralix.nexus.plugins.smartproxy.event.internal.EventPoster.post(..))")
  public void time_EventPoster_post(final ProceedingJoinPoint thisJoinPoint) throws Throwable {
    time(thisJoinPoint, "event.eventPoster.post");
  }
}
