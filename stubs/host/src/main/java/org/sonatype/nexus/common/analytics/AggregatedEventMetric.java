/*
 * Stand-in for the host's analytics API: a count of aggregation runs since the last reset.
 */
package org.sonatype.nexus.common.analytics;

public interface AggregatedEventMetric
{
  int get();

  void reset();
}
