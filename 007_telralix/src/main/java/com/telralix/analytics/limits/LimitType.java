/*
 * Metric kinds used as keys into the usage limit table.
 */
package com.telralix.analytics.limits;

public enum LimitType {
  TOTAL_COMPONENT,
  REQUESTS_PER_MINUTE,
  REQUESTS_PER_DAY
}
