/*
 * Stand-in for the host's goodies library: an amount of time.
 */
package org.sonatype.goodies.common;

import java.util.concurrent.TimeUnit;

public final class Time
{
  private final long value;

  private final TimeUnit unit;

  private Time(final long value, final TimeUnit unit) {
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

  public long getValue() {
    return value;
  }

  public TimeUnit getUnit() {
    return unit;
  }

  public long toMillis() {
    return unit.toMillis(value);
  }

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
}
