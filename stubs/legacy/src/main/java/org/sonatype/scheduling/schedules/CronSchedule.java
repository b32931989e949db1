/*
 * Stand-in for the older host's scheduler: by a cron expression (seconds, minutes, hours, day of
 * month, month, day of week[, year]).
 */
package org.sonatype.scheduling.schedules;

import java.text.ParseException;

public class CronSchedule
    implements Schedule
{
  private final String cronString;

  public CronSchedule(final String cronString) throws ParseException {
    int fields = cronString.trim().split("\\s+").length;
    if (fields < 6 || fields > 7) {
      throw new ParseException("Cron expression needs 6 or 7 fields: " + cronString, 0);
    }
    this.cronString = cronString;
  }

  public String getCronString() {
    return cronString;
  }
}
