package com.telralix.nexus.api.ext.tasks.utils;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Maps a day a client chose in its own time zone onto the server's: the same instant may fall on the day before
 * or after in the server's zone, and the day is shifted by that difference.
 */
public final class TimeZoneUtils
{
  private TimeZoneUtils() {
  }

  /**
   * @param day day of the week, 0 (Sunday) to 6
   * @return the day of the week (0 to 6) in server time
   */
  public static int shiftWeekDay(final int day, final LocalDateTime startDateClient,
                                 final LocalDateTime startDateServer)
  {
    return Math.floorMod(day + dayDifference(startDateClient, startDateServer), 7);
  }

  /**
   * @param day day of the month, 1 to 31
   * @return the day of the month (1 to 31) in server time
   */
  public static int shiftMonthDay(final int day, final LocalDateTime startDateClient,
                                  final LocalDateTime startDateServer)
  {
    return Math.floorMod(day - 1 + dayDifference(startDateClient, startDateServer), 31) + 1;
  }

  private static int dayDifference(final LocalDateTime startDateClient, final LocalDateTime startDateServer) {
    return (int) ChronoUnit.DAYS.between(startDateClient.toLocalDate(), startDateServer.toLocalDate());
  }
}
