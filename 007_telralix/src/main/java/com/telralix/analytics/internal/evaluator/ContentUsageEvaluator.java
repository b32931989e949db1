/*
 * Builds the two usage results that the usage limits are checked against, reading only the
 * aggregated metrics store. The component count comes from the newest hourly record. The request
 * peak is the largest last-24-hours record dated in the past 30 days. Each result also carries
 * that window's daily records. Every call queries the store again and keeps no state, so the
 * results follow the aggregation task's last run.
 */
package com.telralix.analytics.internal.evaluator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.limits.ContentUsageLimits;
import com.telralix.analytics.limits.LimitType;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.analytics.internal.AnalyticsConstants.COMPONENT_TOTAL_COUNT_KEY;
import static com.telralix.analytics.internal.AnalyticsConstants.CONTENT_REQUEST_COUNT;
import static com.telralix.analytics.internal.AnalyticsConstants.PEAK_REQUESTS_PER_DAY;

/**
 * Rates the usage the aggregated metrics show against the usage limits: the component count of the latest hour,
 * and the peak of requests in 24 hours over the last 30 days, each with its daily values of those 30 days.
 * A metric with no aggregated value yet counts as 0.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageEvaluator
{
  /**
   * Width of the look-back window in days. The peak query and both daily lists all start at now
   * minus this value.
   */
  private static final int DAYS = 30;

  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Autowired
  public ContentUsageEvaluator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = checkNotNull(aggregatedMetricsStore);
  }

  public List<EvaluatorResult> getEvaluatorResults() {
    // This uses the system default offset, while the aggregation task dates its records in UTC.
    // The range still covers the same instants, so only the printed offset differs.
    OffsetDateTime now = OffsetDateTime.now();
    // Example: at 10:00 on day D, start is 10:00 on D minus 30. With the store's inclusive ranges,
    // the daily record dated midnight of that first day falls before start and is left out, while
    // the record dated midnight of D falls inside.
    OffsetDateTime start = now.minusDays(DAYS);
    // This is null when no hourly record exists yet, and result() then reports 0.
    Long components = aggregatedMetricsStore.getLastValue(COMPONENT_TOTAL_COUNT_KEY, AggregationPeriod.hour);
    // The aggregation task writes last_24h records once per hour, dated at the hour, each holding
    // the requests of the 24 hours before that run. Their maximum over the window is therefore the
    // busiest rolling day observed.
    Long peakRequests = aggregatedMetricsStore.getMaxMetricValue(CONTENT_REQUEST_COUNT, start, now,
        AggregationPeriod.last_24h.name());
    // The list holds the component count first and the request peak second. The peak's daily list
    // comes from the daily request totals, not from a per-day peak.
    return List.of(
        result(COMPONENT_TOTAL_COUNT_KEY, components, LimitType.TOTAL_COMPONENT,
            dailyValues(COMPONENT_TOTAL_COUNT_KEY, start, now)),
        result(PEAK_REQUESTS_PER_DAY, peakRequests, LimitType.REQUESTS_PER_DAY,
            dailyValues(CONTENT_REQUEST_COUNT, start, now)));
  }

  /**
   * The limit and the utilization both come from ContentUsageLimits for the same limit type, so
   * they always match each other.
   */
  private static EvaluatorResult result(
      final String metricName,
      @Nullable final Long value,
      final LimitType limitType,
      final List<AggregatePeriodicEntry> aggregates)
  {
    // Unboxing a null Long would throw NullPointerException, so the value is replaced before the
    // limits are computed.
    long metricValue = value == null ? 0L : value;
    return new EvaluatorResult(metricName, metricValue, ContentUsageLimits.getLimitsForMetric(limitType),
        ContentUsageLimits.getContentUtilization(limitType, metricValue), aggregates);
  }

  private List<AggregatePeriodicEntry> dailyValues(
      final String metricName,
      final OffsetDateTime start,
      final OffsetDateTime end)
  {
    // Each daily record becomes an entry whose period is the date's toString(), so a UTC midnight
    // prints with a trailing Z and no seconds. Entries keep the order that browse returns.
    return aggregatedMetricsStore.browse(metricName, start, end, AggregationPeriod.day.name()).stream()
        .map(metric -> new AggregatePeriodicEntry(metric.getMetricDate().toString(), metric.getMetricValue()))
        .collect(Collectors.toList());
  }
}
