/*
 * Stand-in for the host's scheduler API: a task run on some days of the month from a time.
 */
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;
import java.util.Set;
import java.util.function.Function;

public class Monthly
    extends Schedule
{
  public record CalendarDay(int day)
      implements Comparable<CalendarDay>
  {
    public static final Function<String, CalendarDay> stringToDay = text -> new CalendarDay(Integer.parseInt(text));

    /**
     * The day value standing for the last day of each month.
     */
    public static final int LAST_DAY = 999;

    public static CalendarDay day(final int day) {
      return new CalendarDay(day);
    }

    public static CalendarDay lastDay() {
      return new CalendarDay(LAST_DAY);
    }

    public boolean isLastDay() {
      return day == LAST_DAY;
    }

    public CalendarDay {
      if ((day < 1 || day > 31) && day != LAST_DAY) {
        throw new IllegalArgumentException("Not a day of the month: " + day);
      }
    }

    @Override
    public int compareTo(final CalendarDay other) {
      return Integer.compare(day, other.day);
    }

    @Override
    public String toString() {
      return String.valueOf(day);
    }
  }

  public Monthly(final Date startAt, final Set<CalendarDay> daysToRun) {
    super("monthly", startAt);
    set("schedule.daysToRun", setToCsv(daysToRun));
  }
}
