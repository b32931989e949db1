/*
 * Stand-in for the host's goodies library: an amount of time.
 */
package org.sonatype.goodies.common;

import java.util.concurrent.TimeUnit;

public final class Time
{
  private final long value;

  private final TimeUnit unit;

  public Time(final long value, final TimeUnit unit) {
    this.value = value;
    this.unit = unit;
  }

  public static Time time(final long value, final TimeUnit unit) {
    return new Time(value, unit);
  }

  public static Time millis(final long value) {
    return new Time(value, TimeUnit.MILLISECONDS);
  }

  public static Time seconds(final long value) {
    return new Time(value, TimeUnit.SECONDS);
  }

  public static Time minutes(final long value) {
    return new Time(value, TimeUnit.MINUTES);
  }

  public static Time hours(final long value) {
    return new Time(value, TimeUnit.HOURS);
  }

  public static Time days(final long value) {
    return new Time(value, TimeUnit.DAYS);
  }

  /**
   * Parses an amount with a unit: "500ms", "60s", "10m", "2h", "1d" (a bare number is seconds).
   */
  public static Time parse(final String text) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)?\\s*").matcher(text);
    if (!m.matches()) {
      throw new IllegalArgumentException("Not an amount of time: " + text);
    }
    long amount = Long.parseLong(m.group(1));
    String unit = m.group(2) == null ? "s" : m.group(2);
    return switch (unit) {
      case "ms" -> millis(amount);
      case "m" -> minutes(amount);
      case "h" -> hours(amount);
      case "d" -> days(amount);
      default -> seconds(amount);
    };
  }

  /**
   * As {@link #parse(String)}, for settings converted by name.
   */
  public static Time valueOf(final String text) {
    return parse(text);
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

  /**
   * Answers a long here, whereas the goodies Time answers an int from toMillisI, as toSecondsI
   * does below.
   */
  public long toMillisI() {
    return toMillis();
  }

  public long toSeconds() {
    return unit.toSeconds(value);
  }

  public int toSecondsI() {
    return (int) toSeconds();
  }

  public long toMinutes() {
    return unit.toMinutes(value);
  }

  public long toHours() {
    return unit.toHours(value);
  }

  public long toDays() {
    return unit.toDays(value);
  }

  @Override
  public String toString() {
    return value + " " + unit.name().toLowerCase();
  }

  public void sleep() throws InterruptedException {
    unit.sleep(value);
  }
}
