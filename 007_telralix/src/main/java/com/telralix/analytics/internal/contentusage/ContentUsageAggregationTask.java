package com.telralix.analytics.internal.contentusage;

import com.google.common.collect.ImmutableMap;
import com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.event.UsageMetricsAggregatedEvent;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.analytics.internal.AnalyticsConstants.CONTENT_REQUEST_COUNT;
import static com.telralix.analytics.internal.AnalyticsConstants.COMPONENT_TOTAL_COUNT_KEY;
import static com.telralix.analytics.internal.AnalyticsConstants.RESPONSE_SIZE_KEY;

/**
 * Rolls the raw usage metrics up into the aggregated metrics (UTC periods): the current and the previous hour and
 * day, the last 24 hours (one record per hour), the last 30 days (one per day) and the month. Requests and egress
 * are added up, the component count keeps its largest value. Raw values older than two days, and hourly and
 * last-24-hours records older than 31 days, are then deleted, and the aggregation is announced.
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageAggregationTask
    extends TaskSupport
{
  public static final String TASK_ID = "content.usage.aggregation";

  /**
   * Every 15 minutes.
   */
  public static final String SCHEDULE = "0 0/15 * * * ?";

  static final Map<String, MetricOperation> METRICS = ImmutableMap.of(
      CONTENT_REQUEST_COUNT, MetricOperation.SUM,
      COMPONENT_TOTAL_COUNT_KEY, MetricOperation.MAX,
      RESPONSE_SIZE_KEY, MetricOperation.SUM);

  private static final int RAW_RETENTION_DAYS = 2;

  private static final int HOURLY_RETENTION_DAYS = 31;

  private final MetricStore metricStore;

  private final AggregatedMetricsStore aggregatedMetricsStore;

  private final EventManager eventManager;

  @Autowired
  public ContentUsageAggregationTask(
      final MetricStore metricStore,
      final AggregatedMetricsStore aggregatedMetricsStore,
      final EventManager eventManager)
  {
    super(false);
    this.metricStore = checkNotNull(metricStore);
    this.aggregatedMetricsStore = checkNotNull(aggregatedMetricsStore);
    this.eventManager = checkNotNull(eventManager);
  }

  @Override
  public String getMessage() {
    return "Aggregate content usage metrics";
  }

  @Override
  protected Object execute() {
    aggregate(OffsetDateTime.now(ZoneOffset.UTC));
    eventManager.post(new UsageMetricsAggregatedEvent());
    return null;
  }

  void aggregate(final OffsetDateTime now) {
    OffsetDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
    OffsetDateTime day = now.truncatedTo(ChronoUnit.DAYS);
    OffsetDateTime month = day.withDayOfMonth(1);
    METRICS.forEach((metric, operation) -> {
      fromRaw(metric, operation, hour.minusHours(1), hour, hour.minusHours(1), AggregationPeriod.hour);
      fromRaw(metric, operation, hour, hour.plusHours(1), hour, AggregationPeriod.hour);
      fromRaw(metric, operation, day.minusDays(1), day, day.minusDays(1), AggregationPeriod.day);
      fromRaw(metric, operation, day, day.plusDays(1), day, AggregationPeriod.day);
      fromRaw(metric, operation, now.minusHours(24), now, hour, AggregationPeriod.last_24h);
      fromDays(metric, operation, day.minusDays(29), day, day, AggregationPeriod.last_30d);
      fromDays(metric, operation, month, month.plusMonths(1).minusDays(1), month, AggregationPeriod.month);

      metricStore.deleteBeforeDate(metric, now.minusDays(RAW_RETENTION_DAYS));
      aggregatedMetricsStore.deleteBeforeDate(metric, now.minusDays(HOURLY_RETENTION_DAYS), AggregationPeriod.hour.name());
      aggregatedMetricsStore.deleteBeforeDate(metric, now.minusDays(HOURLY_RETENTION_DAYS),
          AggregationPeriod.last_24h.name());
    });
  }

  /**
   * The raw values of the range [from, to) into the record of the period dated at the given date.
   */
  private void fromRaw(
      final String metric,
      final MetricOperation operation,
      final OffsetDateTime from,
      final OffsetDateTime to,
      final OffsetDateTime date,
      final AggregationPeriod period)
  {
    Long value = operation == MetricOperation.SUM
        ? metricStore.getSumMetricValue(metric, from, to)
        : metricStore.getMaxMetricValue(metric, from, to);
    store(metric, value, date, period);
  }

  /**
   * The daily records dated from the first to the last day into the record of the period dated at the given date.
   */
  private void fromDays(
      final String metric,
      final MetricOperation operation,
      final OffsetDateTime firstDay,
      final OffsetDateTime lastDay,
      final OffsetDateTime date,
      final AggregationPeriod period)
  {
    String days = AggregationPeriod.day.name();
    Long value = operation == MetricOperation.SUM
        ? aggregatedMetricsStore.getSumMetricValue(metric, firstDay, lastDay, days)
        : aggregatedMetricsStore.getMaxMetricValue(metric, firstDay, lastDay, days);
    store(metric, value, date, period);
  }

  private void store(
      final String metric,
      @Nullable final Long value,
      final OffsetDateTime date,
      final AggregationPeriod period)
  {
    if (value != null) {
      aggregatedMetricsStore.updateOrCreateMetricData(metric, value, date, period.name());
    }
  }
}
