/*
 * Stand-in for the host's analytics API: a count of blocked requests since the last reset.
 */
package org.sonatype.nexus.common.analytics;

public interface RequestsMetric
{
  long get();

  void reset();
}
