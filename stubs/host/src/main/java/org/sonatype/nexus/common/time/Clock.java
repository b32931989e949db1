/*
 * Stand-in for the host's clock: the time now (a test may put another clock in its place).
 */
package org.sonatype.nexus.common.time;

import org.springframework.stereotype.Component;

@Component
public class Clock
{
  public long millis() {
    return System.currentTimeMillis();
  }

  /**
   * The time now as the nodes of a cluster agree on it (the data store's clock; the stand-in's own).
   */
  public java.time.OffsetDateTime clusterTime() {
    return java.time.OffsetDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis()), java.time.ZoneOffset.UTC);
  }
}
