package com.telralix.analytics.internal.metrics;

import java.time.OffsetDateTime;

/**
 * Represents an aggregated metric value with timestamp.
 */
public interface AggregatedMetric {

  /**
   * @return the name of the metric
   */
  String getMetricName();

  /**
   * @return the aggregated value of the metric
   */
  long getMetricValue();

  /**
   * @return the timestamp when the metric was aggregated
   */
  OffsetDateTime getMetricDate();

  /**
   * @return the type of aggregation period (hour, day, etc.)
   */
  String getPeriodType();

  /**
   * @return the node id
   */
  String nodeId();
}
