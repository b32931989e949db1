/*
 * Builds the usage metrics map from three sources: live counters and gauges in two metric
 * registries, aggregated records by period, and raw metric records. getMetrics fills an ordered
 * map and adds each entry only when its source gives a non-null value. Readers such as the
 * soft-limits health check must therefore allow for missing keys. Only the request-rate lookup
 * catches exceptions; a failure in any other lookup propagates out of getMetrics.
 */
package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link UsageMetrics} implementation.
 *
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class UsageMetricsImpl
    extends ComponentSupport
    implements UsageMetrics
{
  private static final String UNIQUE_USERS_LAST_30_D_KEY = "unique_users_last_30d";

  private static final String REQUEST_RATES_KEY = "request_rates";

  private static final String SUCCESSFUL_LAST_30_D_METRIC = "successful_last_30d";

  private static final String DATE = "date";

  private static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";

  private final MetricRegistry analyticsRegistry;

  private final MetricRegistry usageRegistry;

  private final AggregatedMetricsStore aggregatedMetricsStore;
  private final MetricStore metricStore;

  @Autowired
  public UsageMetricsImpl(
      final MetricRegistry analyticsRegistry,
      @Qualifier("usage") final MetricRegistry usageRegistry,
      final AggregatedMetricsStore aggregatedMetricsStore,
      final MetricStore metricStore
  )
  {
    this.analyticsRegistry = Objects.requireNonNull(analyticsRegistry);
    this.usageRegistry = Objects.requireNonNull(usageRegistry);
    this.aggregatedMetricsStore = Objects.requireNonNull(aggregatedMetricsStore);
    this.metricStore = Objects.requireNonNull(metricStore);
  }

  @Override
  public Map<String, Object> getMetrics() {
    // An insertion-ordered map keeps the date first and the rest in the order they are added
    // below.
    Map<String, Object> counts = new LinkedHashMap<>();

    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(DATE_FORMAT_YYYY_MM_DD);
    // DateTime.now() uses the default time zone, so the printed day follows the server's zone.
    counts.put(DATE, dateTimeFormatter.print(DateTime.now()));

    // When the counter is not registered, the component_total_count key is left out.
    Counter componentsCount = usageRegistry.getCounters().get("component_total_count");
    if (componentsCount != null) {
      counts.put("component_total_count", componentsCount.getCount());
    }

    @SuppressWarnings("unchecked")
    Gauge<?> usersCountGauge = analyticsRegistry.getGauges().get("nexus.analytics.unique_user_authentications_count");
    if (usersCountGauge != null && usersCountGauge.getValue() != null &&
        ((Map) usersCountGauge.getValue()).get(SUCCESSFUL_LAST_30_D_METRIC) != null) {
      counts.put(UNIQUE_USERS_LAST_30_D_KEY, ((Map) usersCountGauge.getValue()).get(SUCCESSFUL_LAST_30_D_METRIC));
    }

    // This is the highest daily aggregated component count over the last 30 days.
    Long peakComponentTotalCountsPerDay30d = getPeakComponentTotalCountsPerDay30d();
    if (peakComponentTotalCountsPerDay30d != null) {
      counts.put("peak_component_total_count_per_day_30d", peakComponentTotalCountsPerDay30d);
    }

    Long requestsPerLast24Hours = getRequestsPerLast24Hours();
    if (requestsPerLast24Hours != null) {
      counts.put("requests_per_last_24h", requestsPerLast24Hours);
    }

    Long aggregatedComponentsCount = getAggregatedComponentsCount();
    if (aggregatedComponentsCount != null) {
      counts.put("aggregated_components_count", aggregatedComponentsCount);
    }

    Map<String, Object> requestRates = getRequestRatesFromDb();
    if (requestRates != null && !requestRates.isEmpty()) {
      counts.put(REQUEST_RATES_KEY, requestRates);
    }

    return counts;
  }

  /**
   * Takes the highest hourly record in the last hour. The soft-limits check compares this value
   * with its component limit.
   */
  private Long getAggregatedComponentsCount() {
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime minusOneHour = now.minusHours(1);
    return aggregatedMetricsStore.getMaxMetricValue("component_total_count", minusOneHour, now,
        AnalyticsConstants.AggregationPeriod.hour.name());
  }

  /**
   * Both bounds come from one now, so the window is exactly 30 days long.
   */
  private Long getPeakComponentTotalCountsPerDay30d() {
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime minusDays = now.minusDays(30);
    return aggregatedMetricsStore.getMaxMetricValue("component_total_count", minusDays, now,
        AnalyticsConstants.AggregationPeriod.day.name());
  }
  
  /**
   * Returns the latest last_24h record rather than summing raw data. The soft-limits check reads
   * it under requests_per_last_24h.
   */
  private Long getRequestsPerLast24Hours() {
    return aggregatedMetricsStore.getLastValue("content_request_count", AnalyticsConstants.AggregationPeriod.last_24h);
  }

  /**
   * The per-minute peak is the largest raw record from the last day. The per-day peak is the
   * largest last_24h aggregate over 30 days. The keys match those of ThroughputRequestMeterGauge.
   */
  private Map<String, Object> getRequestRatesFromDb() {
    try {
      OffsetDateTime now = OffsetDateTime.now();
      OffsetDateTime minus1Day = now.minusDays(1);
      OffsetDateTime minus30Days = now.minusDays(30);

      // Get peak requests per minute for 1 day
      Long peakRequestsPerMinute1d = metricStore.getMaxMetricValue(
          "content_request_count", minus1Day, now);

      // Get peak requests per day for 30 days
      Long peakRequestsPerDay30d = aggregatedMetricsStore.getMaxMetricValue(
          "content_request_count", minus30Days, now, AnalyticsConstants.AggregationPeriod.last_24h.name());

      // Create result map in the same format as ThroughputRequestMeterGauge
      Map<String, Object> requestRates = new LinkedHashMap<>();
      // Nulls become 0, so a successful lookup always yields both keys.
      requestRates.put("peak_requests_per_minute_1d", peakRequestsPerMinute1d != null ? peakRequestsPerMinute1d.longValue() : 0L);
      requestRates.put("peak_requests_per_day_30d", peakRequestsPerDay30d != null ? peakRequestsPerDay30d.longValue() : 0L);

      return requestRates;
    } catch (Exception e) {
      log.warn("Failed to retrieve request rates from database, returning empty map", e);
      // On any failure an empty map is returned, which getMetrics skips. request_rates is then
      // missing, but the rest of the metrics are still returned.
      return new LinkedHashMap<>();
    }
  }

}
