/*
 * Stand-in for the host's date-based blob layout helper: the path prefixes ("yyyy/MM/dd/HH", optionally after a
 * volume prefix) that cover a time range, each with the part of the range it covers.
 */
package org.sonatype.nexus.blobstore;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DateBasedHelper
{
  private static final DateTimeFormatter HOUR_PATH = DateTimeFormatter.ofPattern("yyyy/MM/dd/HH");

  private DateBasedHelper() {
  }

  public static Map<String, DateInterval> generatePrefixes(final OffsetDateTime from, final OffsetDateTime to) {
    return generatePrefixes(from, to, "");
  }

  /**
   * One prefix per hour the range touches; the first and last intervals are cut to the range.
   */
  public static Map<String, DateInterval> generatePrefixes(
      final OffsetDateTime from,
      final OffsetDateTime to,
      final String prefix)
  {
    Map<String, DateInterval> prefixes = new LinkedHashMap<>();
    OffsetDateTime start = from.withOffsetSameInstant(ZoneOffset.UTC);
    OffsetDateTime end = to.withOffsetSameInstant(ZoneOffset.UTC);
    OffsetDateTime hour = start.truncatedTo(ChronoUnit.HOURS);
    while (!hour.isAfter(end)) {
      OffsetDateTime next = hour.plusHours(1);
      prefixes.put(prefix + HOUR_PATH.format(hour),
          new DateInterval(hour.isBefore(start) ? start : hour, next.isAfter(end) ? end : next));
      hour = next;
    }
    return prefixes;
  }

  public static class DateInterval
  {
    private final OffsetDateTime start;

    private final OffsetDateTime end;

    public DateInterval(final OffsetDateTime start, final OffsetDateTime end) {
      this.start = start;
      this.end = end;
    }

    public OffsetDateTime getStart() {
      return start;
    }

    public OffsetDateTime getEnd() {
      return end;
    }
  }
}
