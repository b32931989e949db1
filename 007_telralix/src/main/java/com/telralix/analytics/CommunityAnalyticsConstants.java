/*
 * Shared key names, usage limits, grace periods and user-facing messages for community-edition
 * usage analytics; the private constructor keeps the class from being instantiated.
 */
package com.telralix.analytics;

public class CommunityAnalyticsConstants
{
  public static final String COMMUNITY_EDITION = "COMMUNITY";

  public static final String REQUESTS_PER_LAST_24_H = "requests_per_last_24h";

  public static final String COMPONENT_TOTAL_COUNT_KEY = "aggregated_components_count";

  /**
   * The message ends with a label and a trailing space, so a value appended directly to it reads
   * correctly.
   */
  public static final String HARD_LIMITS_ERROR_MESSAGE = "PAYMENT REQUIRED: At current usage levels, Sonatype Nexus Repository Community Edition requires a paid license to publish or cache new components. Contact your repository administrator to resolve. INSTANCE ID: ";

  /**
   * The limits are boxed Long, so compare them with equals or unbox them to long, because ==
   * between two Long objects compares references.
   */
  public static final Long REQUESTS_HARD_LIMIT = 100_000L;
  public static final Long COMPONENTS_HARD_LIMIT = 40_000L;
  public static final Long REQUESTS_SOFT_LIMIT = 20_000L;
  public static final Long COMPONENTS_SOFT_LIMIT = 100_000L;
  /**
   * Two grace-period lengths in days, 45 and 30; which one applies is not decided in this class.
   */
  public static final int OLD_GRACE_PERIOD_DAYS = 45;
  public static final int GRACE_PERIOD_DAYS = 30;

  /**
   * These strings are equal to COMPONENT_TOTAL_COUNT_EXCEEDED and PEAK_REQUESTS_PER_DAY_EXCEEDED
   * in AnalyticsConstants, so changing one side alone makes them differ.
   */
  public static final String COMPONENT_COUNT_EXCEEDED_KEY = "component_total_count_exceeded";
  public static final String REQUESTS_PER_24H_EXCEEDED_KEY = "peak_requests_per_day_exceeded";

  public static final String USE_NEW_GRACE_PERIOD_DAYS = "UNGPD";

  public static final String OVER = "Over";

  public static final String BELOW = "Below";

  public static final String EULA_ERROR_MESSAGE = "You must accept the End User License Agreement (EULA) through the onboarding wizard or REST API before proceeding. See https://links.telralix.com/products/nxrm3/docs/ce-onboarding for details.";

  private CommunityAnalyticsConstants () {}
}
