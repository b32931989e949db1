package com.telralix.analytics.internal.metrics;

import java.time.OffsetDateTime;

/**
 * Represents a metric value with timestamp.
 */
public interface Metric {

  /**
   * @return the name of the metric
   */
  String getMetricName();

  /**
   * @return the value of the metric
   */
  Long getMetricValue();

  /**
   * @return the timestamp when the metric was created
   */
  OffsetDateTime getTimestamp();

  /**
   * @return the node id
   */
  String getNodeId();
}
