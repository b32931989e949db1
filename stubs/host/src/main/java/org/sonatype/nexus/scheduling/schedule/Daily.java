/*
 * Stand-in for the host's scheduler API: a task run every day from a time.
 */
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;

public class Daily
    extends Schedule
{
  public Daily(final Date startAt) {
    super("daily", startAt);
  }
}
