/*
 * Holds fixed per-metric limits for two utilization levels and classifies a metric value against
 * them. Every lookup goes through the single USAGE_LIMITS table, so changing a number there
 * changes the classification, the listed limits and the hard-limit getters alike.
 */
package com.telralix.analytics.limits;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Class for providing default limits for content utilization and its metrics
 */
public class ContentUsageLimits
{
  private ContentUsageLimits() {
  }

  /**
   * Immutable and insertion-ordered, with the hard level first; only TOTAL_COMPONENT and
   * REQUESTS_PER_DAY have values.
   */
  public static final Map<ContentUtilization, Map<LimitType, Long>> USAGE_LIMITS = ImmutableMap.of(
    ContentUtilization.HARD_THRESHOLD,  ImmutableMap.of(
      LimitType.TOTAL_COMPONENT, 40_000L,
      LimitType.REQUESTS_PER_DAY,  100_000L
    ),
    ContentUtilization.SOFT_THRESHOLD,  ImmutableMap.of(
      LimitType.TOTAL_COMPONENT, 100_000L,
      LimitType.REQUESTS_PER_DAY,  20_000L
    )
  );


  /**
   * Determines the utilization level reached by the given metric value, checking the hard threshold first.
   *
   * @return {@link ContentUtilization}
   */
  public static ContentUtilization getContentUtilization(LimitType limitType, long metricValue) {
    Map<LimitType, Long> hardLimits = USAGE_LIMITS.get(ContentUtilization.HARD_THRESHOLD);
    Long hardLimitValue = hardLimits.get(limitType);

    // The comparison is inclusive and runs before the soft check, so a TOTAL_COMPONENT value of
    // 50,000 returns HARD_THRESHOLD although the soft value is 100,000.
    if (hardLimitValue != null && metricValue >= hardLimitValue) {
      return ContentUtilization.HARD_THRESHOLD;
    }

    Map<LimitType, Long> softLimits = USAGE_LIMITS.get(ContentUtilization.SOFT_THRESHOLD);
    Long softLimitValue = softLimits.get(limitType);

    if (softLimitValue != null && metricValue >= softLimitValue) {
      return ContentUtilization.SOFT_THRESHOLD;
    }

    // Reached when no level defines the type, so REQUESTS_PER_MINUTE always ends here; FULL is
    // never returned.
    return ContentUtilization.FREE_TIER;
  }

  /**
   * @return List of LimitEntry
   */
  public static List<LimitEntry> getLimitsForMetric(LimitType limitType) {
    // Yields one entry per level that defines the type, hard before soft, named by the constant
    // name such as "HARD_THRESHOLD"; the list is empty for REQUESTS_PER_MINUTE.
    return USAGE_LIMITS.entrySet().stream()
        .map(entry -> {
          ContentUtilization limitName = entry.getKey();
          Long limitValue = entry.getValue().get(limitType);
          if (limitValue != null) {
            return new LimitEntry(limitName.name(), limitValue);
          }
          return null;
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * @return Total Component Hard Limit
   */
  public static Long getTotalComponentHardLimit() {
    return USAGE_LIMITS.get(ContentUtilization.HARD_THRESHOLD).get(LimitType.TOTAL_COMPONENT);
  }

  /**
   * @return Requests per day for Hard Limit
   */
  public static Long getRequestsPerDayHardLimit() {
    return USAGE_LIMITS.get(ContentUtilization.HARD_THRESHOLD).get(LimitType.REQUESTS_PER_DAY);
  }

}
