/*
 * Stand-in for the host's scheduler API: a task run on some days of the week from a time.
 */
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;
import java.util.Set;
import java.util.function.Function;

public class Weekly
    extends Schedule
{
  public enum Weekday
  {
    SUN, MON, TUE, WED, THU, FRI, SAT;

    public static final Function<String, Weekday> stringToDay = Weekday::valueOf;
  }

  public Weekly(final Date startAt, final Set<Weekday> daysToRun) {
    super("weekly", startAt);
    set("schedule.daysToRun", setToCsv(daysToRun));
  }
}
