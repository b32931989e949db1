/*
 * Compares two usage figures against the community soft limits and returns a health result with an
 * HTML message. The figures are the aggregated component count and the request count for the last
 * 24 hours, both read fresh from UsageMetrics on each check. The result is unhealthy when either
 * figure reaches its limit and healthy otherwise. shouldApply limits the check to systems where
 * the database check does not report PostgreSQL.
 */
package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.health.HealthCheck;
import com.google.common.base.Preconditions;
import com.telralix.analytics.CommunityAnalyticsConstants;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.systemchecks.ConditionallyAppliedHealthCheck;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Health check that warns about potential soft limits on using H2 as system data store in Nexus Repository
 *
 */
@Component
@Qualifier("Recommended Limits for H2")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class SoftLimitsHealthCheck
    extends ConditionallyAppliedHealthCheck
{
  private final UsageMetrics usageMetrics;

  private final DatabaseCheck databaseCheck;

  @Autowired
  public SoftLimitsHealthCheck(final UsageMetrics usageMetrics, DatabaseCheck databaseCheck) {
    this.usageMetrics = Objects.requireNonNull(usageMetrics);
    this.databaseCheck = Preconditions.checkNotNull(databaseCheck);
  }

  @Override
  protected HealthCheck.Result check() {
    Map<String, Object> metrics = usageMetrics.getMetrics();
    // The keys are absent when UsageMetrics had no value for them. get then returns null, and the
    // casts pass null through.
    Long componentTotalCount = (Long) metrics.get("aggregated_components_count");
    Long contentRequestCount = (Long) metrics.get("requests_per_last_24h");

    // The test is "at or above", so a count equal to the limit already counts as Over. A null
    // count always counts as Below.
    String componentLimit = (componentTotalCount != null &&
        componentTotalCount.longValue() >= CommunityAnalyticsConstants.COMPONENTS_SOFT_LIMIT.longValue()) ? "Over" : "Below";
    String requestLimit = (contentRequestCount != null &&
        contentRequestCount.longValue() >= CommunityAnalyticsConstants.REQUESTS_SOFT_LIMIT.longValue()) ? "Over" : "Below";

    // %,d adds locale grouping separators; in an English locale, 1234567 prints as 1,234,567. A
    // null count prints as the text null instead of failing.
    String componentMessage = String.format("<b>Total Components:</b> %,d / %,d - <b>Status:</b> %s Limit <br>", componentTotalCount, CommunityAnalyticsConstants.COMPONENTS_SOFT_LIMIT, componentLimit);
    String requestMessage = String.format("<b>Requests per Day:</b> %,d / %,d - <b>Status:</b> %s Limit <br>", contentRequestCount, CommunityAnalyticsConstants.REQUESTS_SOFT_LIMIT, requestLimit);
    String message = componentMessage + requestMessage + "<b>Note:</b> Consider migrating to PostgreSQL to ensure optimal performance.";

    // One figure over its limit is enough to mark the result unhealthy. The same message is used
    // in both outcomes.
    boolean isExceeded = componentLimit.equals("Over") || requestLimit.equals("Over");
    if (isExceeded) {
      return HealthCheck.Result.unhealthy(message);
    }
    return HealthCheck.Result.healthy(message);
  }

  /**
   * Health check should apply only when the system DB is H2
   */
  @Override
  public boolean shouldApply() {
    // Returns false when PostgreSQL is reported, so the check is skipped there.
    return !databaseCheck.isPostgresql();
  }
}
