package com.telralix.analytics.internal.metrics;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.sonatype.goodies.lifecycle.Lifecycle;

/**
 * Store for raw metric values.
 */
public interface MetricStore
    extends Lifecycle
{
  /**
   * Gets a collection of metric records within the specified time range.
   */
  Collection<Metric> getMetricRecords(String metricName, OffsetDateTime fromTimestamp, OffsetDateTime toTimestamp);

  /**
   * Gets the sum of metric values within the specified time range.
   */
  Long getSumMetricValue(String metricName, OffsetDateTime fromTimestamp, OffsetDateTime toTimestamp);

  /**
   * Gets the maximum metric value within the specified time range.
   */
  Long getMaxMetricValue(String metricName, OffsetDateTime fromTimestamp, OffsetDateTime toTimestamp);

  /**
   * Adds metric data to the store.
   *
   * @param metricName the name of the metric
   * @param value the value of the metric
   * @param timestamp the timestamp when the metric was created
   */
  void addMetricData(String metricName, long value, OffsetDateTime timestamp);

  /**
   * Deletes metric records with a timestamp older than the specified value.
   *
   * @param metricName the name of the metric
   * @param timestampThreshold the timestamp to delete records before
   */
  void deleteBeforeDate(String metricName, OffsetDateTime timestampThreshold);
}
