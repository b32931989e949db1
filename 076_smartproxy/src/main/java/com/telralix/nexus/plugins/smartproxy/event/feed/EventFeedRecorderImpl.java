/*
 * Fans recorded events out to every registered feed sink, but only for repository IDs that have
 * been enabled, and periodically asks each sink to flush. Enabled IDs and sinks live in
 * copy-on-write sets, so record and flushSinks iterate a snapshot while other threads add or
 * remove entries. A daemon timer thread calls flushSinks at a fixed rate, alongside any explicit
 * flushSinks call.
 */
package com.telralix.nexus.plugins.smartproxy.event.feed;

import com.telralix.nexus.plugins.smartproxy.SmartProxyPlugin;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;
import com.telralix.nexus.plugins.smartproxy.internal.Dates;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.InternalAccessible;
import org.sonatype.sisu.goodies.common.Time;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Basic {@link EventFeedRecorder} implementation.
 */
@Named
@Singleton
public class EventFeedRecorderImpl
    extends ComponentSupport
    implements EventFeedRecorder
{
  /**
   * The constructor's key expands to "${smartproxy.eventFeedRecorderImpl.flushPeriod:-1h}", so the
   * period defaults to one hour.
   */
  @NonNls
  private static final String CPREFIX = SmartProxyPlugin.CONFIG_PREFIX + ".eventFeedRecorderImpl";

  private final Set<String> enabled = new CopyOnWriteArraySet<String>();

  private final Set<EventFeedSink> sinks = new CopyOnWriteArraySet<EventFeedSink>();

  private final Time flushPeriod;

  /**
   * A daemon thread, so this timer alone does not keep the JVM running.
   */
  private final Timer timer = new Timer(EventFeedRecorderImpl.class.getSimpleName() + "-flusher", true);

  private final TimerTask flushTask;

  private volatile Date lastFlush;

  @Inject
  public EventFeedRecorderImpl(final @Named(CPREFIX + ".flushPeriod:-1h}") Time flushPeriod) {
    this.flushPeriod = checkNotNull(flushPeriod);
    log.debug("Flush period: {}", flushPeriod);

    this.flushTask = new TimerTask()
    {
      @Override
      public void run() {
        flushSinks();
      }
    };
    // The first flush runs one period after construction, then once every period; a zero or
    // negative period makes scheduleAtFixedRate throw IllegalArgumentException, which fails
    // construction.
    timer.scheduleAtFixedRate(flushTask, flushPeriod.toMillis(), flushPeriod.toMillis());
  }

  @InternalAccessible
  public Time getFlushPeriod() {
    return flushPeriod;
  }

  @InternalAccessible
  public Date getLastFlush() {
    return Dates.copy(lastFlush);
  }

  @Override
  public void enable(final String id, final boolean flag) {
    checkNotNull(id);
    if (flag) {
      log.debug("Enable: {}", id);
      enabled.add(id);
    }
    else {
      log.debug("Disable: {}", id);
      enabled.remove(id);
    }
  }

  @Override
  public boolean isEnabled(final String id) {
    checkNotNull(id);
    return enabled.contains(id);
  }

  @Override
  public void addSink(final EventFeedSink sink) {
    checkNotNull(sink);
    log.debug("Add sink: {}", sink);
    sinks.add(sink);
  }

  @Override
  public void removeSink(final EventFeedSink sink) {
    checkNotNull(sink);
    log.debug("Remove sink: {}", sink);
    sinks.remove(sink);
  }

  @Override
  public void flushSinks() {
    log.debug("Flushing sinks");

    // Set before the sinks run, so it marks when the flush started even if some or all sinks fail.
    lastFlush = new Date();

    for (EventFeedSink sink : sinks) {
      // Each sink's failure is logged and the loop moves on, so one broken sink cannot block
      // flushing the rest.
      try {
        sink.flush();
      }
      catch (Exception e) {
        log.error("Sink flush failed", e);
      }
    }
  }

  @Override
  public void record(final String id, final EventMessage event) {
    checkNotNull(id);
    checkNotNull(event);

    // Events for IDs that were never enabled, or have since been disabled, are dropped silently.
    if (isEnabled(id)) {
      log.trace("Recording: {} -> {}", id, event);

      for (EventFeedSink sink : sinks) {
        try {
          sink.add(id, event);
        }
        catch (Exception e) {
          log.error("Sink add failed", e);
        }
      }
    }
  }
}
