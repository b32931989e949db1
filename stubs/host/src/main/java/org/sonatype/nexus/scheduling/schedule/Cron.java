/*
 * Stand-in for the host's scheduler API: a task run by a cron expression in a client time zone.
 */
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;

public class Cron
    extends Schedule
{
  public Cron(final Date startAt, final String cronExpression, final String clientTimeZone) {
    super("cron", startAt);
    if (cronExpression == null || cronExpression.isBlank()) {
      throw new IllegalArgumentException("Cron expression is required");
    }
    set("schedule.cronExpression", cronExpression);
    set("schedule.clientTimeZone", clientTimeZone);
  }
}
