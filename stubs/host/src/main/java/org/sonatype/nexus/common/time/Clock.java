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
}
