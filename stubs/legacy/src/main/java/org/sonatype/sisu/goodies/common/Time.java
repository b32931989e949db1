/*
 * Stand-in for the older host's goodies library: an amount of time with its unit, read from text such as "30s", "5
 * minutes" or "2h".
 */
package org.sonatype.sisu.goodies.common;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Time
{
  private static final Pattern TEXT = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]+)\\s*");

  private final long value;

  private final TimeUnit unit;

  public Time(final long value, final TimeUnit unit) {
    this.value = value;
    this.unit = unit;
  }

  public long getValue() {
    return value;
  }

  public TimeUnit getUnit() {
    return unit;
  }

  public long toMillis() {
    return unit.toMillis(value);
  }

  public long value() {
    return value;
  }

  public TimeUnit unit() {
    return unit;
  }

  /**
   * The time in milliseconds as an int; fails when it does not fit.
   */
  public int toMillisI() {
    return Math.toIntExact(toMillis());
  }

  public static Time seconds(final long value) {
    return new Time(value, TimeUnit.SECONDS);
  }

  public static Time minutes(final long value) {
    return new Time(value, TimeUnit.MINUTES);
  }

  public static Time days(final long value) {
    return new Time(value, TimeUnit.DAYS);
  }

  /**
   * Reads a number followed by a unit: ms, s, m, h or d, or the unit written out (seconds, minute).
   */
  public static Time parse(final String text) {
    Matcher matcher = TEXT.matcher(text);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid time: " + text);
    }
    long value = Long.parseLong(matcher.group(1));
    String unit = matcher.group(2).toLowerCase(Locale.ENGLISH);
    if (unit.equals("ms") || unit.startsWith("milli")) {
      return new Time(value, TimeUnit.MILLISECONDS);
    }
    if (unit.equals("s") || unit.startsWith("sec")) {
      return new Time(value, TimeUnit.SECONDS);
    }
    if (unit.equals("m") || unit.startsWith("min")) {
      return new Time(value, TimeUnit.MINUTES);
    }
    if (unit.equals("h") || unit.startsWith("hour")) {
      return new Time(value, TimeUnit.HOURS);
    }
    if (unit.equals("d") || unit.startsWith("day")) {
      return new Time(value, TimeUnit.DAYS);
    }
    throw new IllegalArgumentException("Invalid time unit: " + text);
  }

  @Override
  public String toString() {
    return value + " " + unit.name().toLowerCase(Locale.ENGLISH);
  }
}
