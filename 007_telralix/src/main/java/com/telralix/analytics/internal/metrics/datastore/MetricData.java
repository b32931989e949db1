/*
 * Holds one raw metric row passed between MetricStoreImpl and its data access mapping.
 * MetricStoreImpl fills in the node id when saving. The timestamp is serialized to JSON as text
 * through ToStringSerializer.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.telralix.analytics.internal.metrics.Metric;

import java.time.OffsetDateTime;

/**
 * A row of the raw metrics: one value of a metric at a time, recorded by a node.
 */
public class MetricData
    implements Metric
{
  private String metricName;

  /**
   * This is a boxed Long, unlike the primitive value in AggregatedMetricData, so a row read back
   * may carry a null value.
   */
  private Long metricValue;

  private OffsetDateTime timestamp;

  private String nodeId;

  public MetricData() {
  }

  public MetricData(final String metricName, final Long metricValue, final OffsetDateTime timestamp,
                    final String nodeId)
  {
    this.metricName = metricName;
    this.metricValue = metricValue;
    this.timestamp = timestamp;
    this.nodeId = nodeId;
  }

  @Override
  public String getMetricName() {
    return metricName;
  }

  @Override
  public Long getMetricValue() {
    return metricValue;
  }

  @Override
  @JsonSerialize(using = ToStringSerializer.class)
  public OffsetDateTime getTimestamp() {
    return timestamp;
  }

  @Override
  public String getNodeId() {
    return nodeId;
  }
}
