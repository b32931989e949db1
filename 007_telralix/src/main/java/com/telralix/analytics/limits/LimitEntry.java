/*
 * Immutable pair of a threshold name and a limit value, as produced by
 * ContentUsageLimits.getLimitsForMetric. Equality and hashing use both fields, so two entries
 * compare by value.
 */
package com.telralix.analytics.limits;

import java.util.Objects;

/**
 * Class LimitEntry represents a limit entry with name and value
 */
public class LimitEntry {

  private final String thresholdName;
  private final Long thresholdValue;

  public LimitEntry(final String thresholdName, final Long thresholdValue) {
    this.thresholdName = thresholdName;
    this.thresholdValue = thresholdValue;
  }

  public String getLimitName() {
    return thresholdName;
  }

  public Long getLimitValue() {
    return thresholdValue;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }
    // Requires an exact class match, so a subclass instance never equals a LimitEntry.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    final LimitEntry that = (LimitEntry) object;
    if (!Objects.equals(thresholdName, that.thresholdName)) {
      return false;
    }
    return Objects.equals(thresholdValue, that.thresholdValue);
  }

  @Override
  public int hashCode() {
    // Null fields are allowed; Objects.hash gives a null element a hash of zero.
    return Objects.hash(thresholdName, thresholdValue);
  }

  @Override
  public String toString() {
    return "LimitEntry{" +
        "thresholdName='" + thresholdName + '\'' +
        ", thresholdValue=" + thresholdValue +
        '}';
  }
}
