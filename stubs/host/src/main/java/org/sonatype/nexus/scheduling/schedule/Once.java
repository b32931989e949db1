/*
 * Stand-in for the host's scheduler API: a task run once at a time.
 */
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;

public class Once
    extends Schedule
{
  public Once(final Date startAt) {
    super("once", startAt);
  }
}
