/*
 * Stand-in for the host's scheduler API: makes the schedules; a cron expression is checked here (Quartz syntax).
 */
package org.sonatype.nexus.scheduling.schedule;

import java.text.ParseException;
import java.util.Date;
import java.util.Set;

import org.quartz.CronExpression;

public class ScheduleFactory
{
  public Manual manual() {
    return new Manual();
  }

  public Once once(final Date startAt) {
    return new Once(startAt);
  }

  public Hourly hourly(final Date startAt) {
    return new Hourly(startAt);
  }

  public Daily daily(final Date startAt) {
    return new Daily(startAt);
  }

  public Weekly weekly(final Date startAt, final Set<Weekly.Weekday> daysToRun) {
    return new Weekly(startAt, daysToRun);
  }

  public Monthly monthly(final Date startAt, final Set<Monthly.CalendarDay> daysToRun) {
    return new Monthly(startAt, daysToRun);
  }

  public Cron cron(final Date startAt, final String cronExpression) {
    return cron(startAt, cronExpression, null);
  }

  /**
   * @throws IllegalArgumentException when the expression is no valid cron expression
   */
  public Cron cron(final Date startAt, final String cronExpression, final String clientTimeZone) {
    try {
      CronExpression.validateExpression(cronExpression);
    }
    catch (ParseException | NullPointerException e) {
      throw new IllegalArgumentException("Invalid cron expression '" + cronExpression + "': " + e.getMessage(), e);
    }
    return new Cron(startAt, cronExpression, clientTimeZone);
  }
}
