/*
 * Collects the reference map from each cleanup dry-run event into a concurrent queue and reports
 * the queue's size along with the minimum, average and maximum run durations. Each duration is
 * taken as the finish time minus the start time, in milliseconds, and is recomputed on every gauge
 * read. reset() empties the queue, so these figures cover only the events received since the last
 * reset.
 */
package com.telralix.analytics.internal;

import com.codahale.metrics.annotation.Gauge;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.CleanupDryRunEvent;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class CleanupDryRunAnalytics
    extends ComponentSupport
    implements AnalyticsMarker, EventAware {

  /**
   * A lock-free queue, so that concurrent event delivery (allowed by AllowConcurrentEvents) and
   * gauge reads can run at the same time.
   */
  private final Queue<Map<String, Object>> dryRunCalls = new ConcurrentLinkedQueue<>();

  @Gauge(name = "nexus.analytics.cleanup_dry_run_min_execution_time", absolute = true)
  public Long cleanupDryRunMinExecutionTime() {
    // Returns 0 for an empty queue. Without this guard, LongSummaryStatistics would report
    // Long.MAX_VALUE as the minimum.
    if (dryRunCalls.isEmpty()) {
      return 0L;
    }
    return dryRunCalls
        .stream()
        .map(x -> {
          // String.valueOf followed by parseLong accepts a value stored either as a number or as
          // numeric text. A missing key becomes "null", and parseLong then throws
          // NumberFormatException. For example, start 1000 and finish 1500 give 500.
          Long finishedAt = Long.parseLong(String.valueOf(x.get("finishedAt_in_milliseconds")));
          Long startedAt = Long.parseLong(String.valueOf(x.get("startedAt_in_milliseconds")));
          return finishedAt - startedAt;
        })
        .mapToLong(Long::longValue)
        .summaryStatistics().getMin();
  }

  @Gauge(name = "nexus.analytics.cleanup_dry_run_avg_execution_time", absolute = true)
  public Long cleanupDryRunAvgExecutionTime() {
    if (dryRunCalls.isEmpty()) {
      return 0L;
    }
    // The double average is truncated by longValue. For example, durations of 500 and 501 average
    // 500.5 and are reported as 500.
    return Double.valueOf(dryRunCalls
        .stream()
        .map(x -> {
          Long finishedAt = Long.parseLong(String.valueOf(x.get("finishedAt_in_milliseconds")));
          Long startedAt = Long.parseLong(String.valueOf(x.get("startedAt_in_milliseconds")));
          return finishedAt - startedAt;
        })
        .mapToLong(Long::longValue)
        .summaryStatistics().getAverage())
        .longValue();

  }

  @Gauge(name = "nexus.analytics.cleanup_dry_run_max_execution_time", absolute = true)
  public Long cleanupDryRunMaxExecutionTime() {
    // Returns 0 for an empty queue, where LongSummaryStatistics would otherwise report
    // Long.MIN_VALUE as the maximum.
    if (dryRunCalls.isEmpty()) {
      return 0L;
    }
    return dryRunCalls
        .stream()
        .map(x -> {
          Long finishedAt = Long.parseLong(String.valueOf(x.get("finishedAt_in_milliseconds")));
          Long startedAt = Long.parseLong(String.valueOf(x.get("startedAt_in_milliseconds")));
          return finishedAt - startedAt;
        })
        .mapToLong(Long::longValue)
        .summaryStatistics().getMax();
  }

  @Gauge(name = "nexus.analytics.cleanup_dry_run_count", absolute = true)
  public Integer cleanupDryRunCount() {
    return dryRunCalls.size();
  }

  @Override
  public void reset() {
    dryRunCalls.clear();
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CleanupDryRunEvent event) {
    // Stores the event's reference map as it is. Each later gauge read parses its two timestamp
    // entries again.
    dryRunCalls.add(event.getReference());
  }
}
