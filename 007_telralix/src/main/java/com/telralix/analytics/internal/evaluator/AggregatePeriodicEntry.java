package com.telralix.analytics.internal.evaluator;

import java.util.Objects;

/**
 * One period's aggregated value of an evaluated metric, for example the requests of one day.
 */
public class AggregatePeriodicEntry
{
  private final String period;

  private final Long value;

  /**
   * The period is the start of the aggregation period as ISO text, e.g. "2024-03-01T00:00Z".
   */
  public AggregatePeriodicEntry(final String period, final Long value) {
    this.period = period;
    this.value = value;
  }

  public String getPeriod() {
    return period;
  }

  public Long getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    AggregatePeriodicEntry that = (AggregatePeriodicEntry) object;
    return Objects.equals(period, that.period) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(period, value);
  }

  @Override
  public String toString() {
    return "AggregatePeriodicEntry{period='" + period + "', value=" + value + '}';
  }
}
