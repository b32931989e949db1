/*
 * Publishes stored content-usage metrics as Dropwizard gauges. The map-valued gauges each pass one
 * store metric name to createMetrics. createMetrics reads hourly values from the last 25 hours,
 * trimmed to the 24 newest. It also reads the latest day, last-24h and last-30d values, plus
 * monthly values from the last 12 months keyed by month and year. Cached gauges recompute at most
 * once every five minutes. The two plain gauges read optional counters, report zero when a counter
 * bean is absent, and reset clears whichever counters exist.
 */
package com.telralix.analytics.internal.contentusage;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.analytics.AggregatedEventMetric;
import org.sonatype.nexus.common.analytics.RequestsMetric;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.String.format;
import static java.util.stream.Collectors.toMap;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(
  community = true,
  pro = true
)
public class ContentUsageAnalyticsMarker
  implements AnalyticsMarker
{
  /**
   * These strings, the names of AggregationPeriod constants, are both the period arguments sent to
   * the store and the keys of the maps that createMetrics returns.
   */
  @VisibleForTesting
  static final String HOUR = AggregationPeriod.hour.toString();

  @VisibleForTesting
  static final String DAY = AggregationPeriod.day.toString();

  @VisibleForTesting
  static final String MONTH = AggregationPeriod.month.toString();

  @VisibleForTesting
  static final String LAST_24H = AggregationPeriod.last_24h.toString();

  @VisibleForTesting
  static final String LAST_30D = AggregationPeriod.last_30d.toString();

  private final AggregatedMetricsStore metricStore;

  /**
   * Either counter may be absent. Its gauge then reads zero and reset skips it.
   */
  @Nullable
  private final AggregatedEventMetric aggregatedEventMetric;

  @Nullable
  private final RequestsMetric requestsMetric;

  @Autowired
  public ContentUsageAnalyticsMarker(final AggregatedMetricsStore metricStore,
                                     final @Nullable AggregatedEventMetric aggregatedEventMetric,
                                     final @Nullable RequestsMetric requestsMetric)
  {
    this.metricStore = checkNotNull(metricStore);
    this.aggregatedEventMetric = aggregatedEventMetric;
    this.requestsMetric = requestsMetric;
  }

  @CachedGauge(name = "nexus.analytics.content_request_count", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public Map<String, Object> getContentRequests()
  {
    return createMetrics("content_request_count");
  }

  @CachedGauge(name = "nexus.analytics.component_history", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public Map<String, Object> getComponentCounts()
  {
    return createMetrics("component_total_count");
  }

  @CachedGauge(name = "nexus.analytics.unique_user_count", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public Map<String, Object> getUniqueUserCounts()
  {
    return createMetrics("unique_user_count");
  }

  /**
   * Not cached, so every read goes straight to the event counter.
   */
  @Gauge(name = "nexus.analytics.run_aggregate_count", absolute = true)
  public int blockingStateEventCounter()
  {
    if (aggregatedEventMetric == null) {
      return 0;
    }
    return aggregatedEventMetric.get();
  }

  @Gauge(name = "nexus.analytics.blocked_requests_count", absolute = true)
  public long blockedRequestsCounter()
  {
    if (requestsMetric == null) {
      return 0L;
    }
    return requestsMetric.get();
  }

  @CachedGauge(name = "nexus.analytics.peak_storage", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public Map<String, Object> getPeakStorage() {
    return createMetrics("peak_storage");
  }

  /**
   * Egress reads "response_size_data", which createMetrics exempts from the hourly array, so its
   * map never has an HOUR key.
   */
  @CachedGauge(name = "nexus.analytics.egress", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public Map<String, Object> getEgress() {
    return createMetrics("response_size_data");
  }

  @Override
  public void reset()
  {
    if (aggregatedEventMetric != null) {
      aggregatedEventMetric.reset();
    }
    if (requestsMetric != null) {
      requestsMetric.reset();
    }
  }

  private Map<String, Object> createMetrics(final String metricName) {
    OffsetDateTime end = OffsetDateTime.now();
    // The 25-hour window can return more than 24 hourly rows; toValueArray trims the result to the
    // 24 newest.
    OffsetDateTime start = end.minusHours(25);
    OffsetDateTime monthlyStart = end.minusMonths(12);
    Map<String, Object> metrics = new HashMap<>();

    if (!"response_size_data".equals(metricName)) {
      long[] hourlyValues = toValueArray(metricStore.browse(metricName, start, end, HOUR));
      // An empty hourly result adds no HOUR key rather than an empty array.
      if (hourlyValues != null && hourlyValues.length > 0) {
        metrics.put(HOUR, hourlyValues);
      }
    }

    // Each period key is added only when the store returns a non-null last value.
    lastValue(metricName, AggregationPeriod.day).ifPresent(value -> metrics.put(DAY, value));
    lastValue(metricName, AggregationPeriod.last_24h).ifPresent(value -> metrics.put(LAST_24H, value));
    lastValue(metricName, AggregationPeriod.last_30d).ifPresent(value -> metrics.put(LAST_30D, value));

    List<AggregatedMetric> monthlyValues = metricStore.browse(metricName, monthlyStart, end, MONTH);
    if (!monthlyValues.isEmpty()) {
      // For example, a row dated in month 3 becomes a key such as "03-" followed by the four-digit
      // year. If two rows share a month and year, toMap throws IllegalStateException.
      Map<String, Long> monthlyData = monthlyValues.stream()
        .collect(toMap(
            metric -> format("%02d-%d", metric.getMetricDate().getMonthValue(), metric.getMetricDate().getYear()),
            AggregatedMetric::getMetricValue));
      metrics.put(MONTH, monthlyData);
    }
    return metrics;
  }

  /**
   * Wraps the store's possibly null result so callers add the key only when a value exists.
   */
  private Optional<Long> lastValue(final String metricName, final AggregationPeriod period)
  {
    return Optional.ofNullable(metricStore.getLastValue(metricName, period));
  }

  /**
   * For example, 26 hourly rows give the 24 newest values, with the oldest of those first.
   */
  private static long[] toValueArray(final List<AggregatedMetric> metrics) {
    return metrics.stream()
      .sorted(Collections.reverseOrder(ContentUsageAnalyticsMarker::compare)) // most recent first
      .limit(24) // keep the 24 most recent entries
      .sorted(ContentUsageAnalyticsMarker::compare) // back to chronological order
      .mapToLong(AggregatedMetric::getMetricValue)
      .toArray();
  }

  /**
   * timeLineOrder compares instants, so two timestamps with different offsets are ordered by the
   * actual moment they represent.
   */
  private static int compare(final AggregatedMetric first, final AggregatedMetric second) {
    return OffsetDateTime.timeLineOrder().compare(first.getMetricDate(), second.getMetricDate());
  }
}
