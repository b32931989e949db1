/*
 * Stand-in for the host's date helper: converts between java.time and Joda-Time values (null stays null), and
 * picks the oldest of some dates.
 */
package org.sonatype.nexus.common.time;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class DateHelper
{
  private DateHelper() {
  }

  @Nullable
  public static DateTime toDateTime(@Nullable final OffsetDateTime dateTime) {
    if (dateTime == null) {
      return null;
    }
    return new DateTime(dateTime.toInstant().toEpochMilli(),
        DateTimeZone.forOffsetMillis(dateTime.getOffset().getTotalSeconds() * 1000));
  }

  @Nullable
  public static OffsetDateTime toOffsetDateTime(@Nullable final DateTime dateTime) {
    if (dateTime == null) {
      return null;
    }
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(dateTime.getMillis()),
        ZoneOffset.ofTotalSeconds(dateTime.getZone().getOffset(dateTime.getMillis()) / 1000));
  }

  /**
   * The oldest of the dates, nulls left out; null when there is none.
   */
  @Nullable
  public static java.util.Date oldestDate(final java.util.List<java.util.Date> dates) {
    return dates.stream().filter(java.util.Objects::nonNull).min(java.util.Date::compareTo).orElse(null);
  }

  /**
   * The oldest of the times (milliseconds since the epoch) as a date, nulls and values not above 0 left out; null
   * when there is none.
   */
  @Nullable
  public static java.util.Date oldestDateFromLongs(final java.util.List<Long> times) {
    return times.stream().filter(time -> time != null && time > 0).min(Long::compare).map(java.util.Date::new)
        .orElse(null);
  }

  @Nullable
  public static java.util.Date toDate(@Nullable final OffsetDateTime dateTime) {
    return dateTime == null ? null : java.util.Date.from(dateTime.toInstant());
  }

  @Nullable
  public static OffsetDateTime toOffsetDateTime(@Nullable final java.util.Date date) {
    return date == null ? null : OffsetDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
  }
}
