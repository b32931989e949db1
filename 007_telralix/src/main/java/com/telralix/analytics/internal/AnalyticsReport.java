package com.telralix.analytics.internal;

import java.util.Map;

/**
 * One submission to the phone home server: when it was made, by which node, and the analytics values by name
 * (the metric names without the "nexus.analytics." prefix).
 */
public class AnalyticsReport
{
  private final long timestamp;

  private final String nodeId;

  private final Map<String, Object> metrics;

  public AnalyticsReport(final long timestamp, final String nodeId, final Map<String, Object> metrics) {
    this.timestamp = timestamp;
    this.nodeId = nodeId;
    this.metrics = metrics;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getNodeId() {
    return nodeId;
  }

  public Map<String, Object> getMetrics() {
    return metrics;
  }
}
