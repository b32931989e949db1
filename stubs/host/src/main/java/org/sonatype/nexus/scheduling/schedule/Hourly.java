/*
 * Stand-in for the host's scheduler API: a task run every hour from a time.
 */
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;

public class Hourly
    extends Schedule
{
  public Hourly(final Date startAt) {
    super("hourly", startAt);
  }
}
