/*
 * Stand-in for the host's date helper: converts between java.time and Joda-Time values (null stays null).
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
}
