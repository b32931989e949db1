/*
 * Stand-in for the older host's scheduler: once a day, at the start time's time of day, between the
 * start and the end (none when null).
 */
package org.sonatype.scheduling.schedules;

import java.util.Date;

public class DailySchedule
    implements Schedule
{
  private final Date startDate;

  private final Date endDate;

  public DailySchedule(final Date startDate, final Date endDate) {
    this.startDate = startDate;
    this.endDate = endDate;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }
}
