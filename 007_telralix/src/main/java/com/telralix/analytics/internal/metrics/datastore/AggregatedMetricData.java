/*
 * Carries one aggregated row between the store and its data access mapping. It is filled either by
 * the full constructor or, through the no-argument constructor, field by field. The date getter is
 * serialized to JSON as its text form through ToStringSerializer, not as a numeric timestamp.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.telralix.analytics.internal.metrics.AggregatedMetric;

import java.time.OffsetDateTime;

/**
 * A row of the aggregated metrics: a metric's value over one period (hour, day, month, last 24 hours, last 30
 * days) starting at its date.
 */
public class AggregatedMetricData
    implements AggregatedMetric
{
  private String metricName;

  /**
   * This is a primitive long, so a row always has a value. A Long passed to the constructor is
   * unboxed at that point.
   */
  private long metricValue;

  private OffsetDateTime metricDate;

  private String periodType;

  /**
   * This is null for rows written by updateOrCreateMetricData. addMetricData stores the node id it
   * is given.
   */
  private String nodeId;

  public AggregatedMetricData() {
  }

  public AggregatedMetricData(final String metricName, final long metricValue, final OffsetDateTime metricDate,
                              final String periodType, final String nodeId)
  {
    this.metricName = metricName;
    this.metricValue = metricValue;
    this.metricDate = metricDate;
    this.periodType = periodType;
    this.nodeId = nodeId;
  }

  @Override
  public String getMetricName() {
    return metricName;
  }

  @Override
  public long getMetricValue() {
    return metricValue;
  }

  @Override
  @JsonSerialize(using = ToStringSerializer.class)
  public OffsetDateTime getMetricDate() {
    return metricDate;
  }

  @Override
  public String getPeriodType() {
    return periodType;
  }

  @Override
  public String nodeId() {
    return nodeId;
  }
}
