/*
 * Tracks npm audit traffic as a total request count and a set of distinct user IDs. Both are
 * updated on every call before proceeding and are read through two gauges. reset clears both.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.Gauge;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component(AnalyticsNpmAuditHandler.ANALYTICS_NPM_AUDIT_HANDLER)
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsNpmAuditHandler
    extends ComponentSupport
    implements Handler, AnalyticsMarker
{
  public static final String ANALYTICS_NPM_AUDIT_HANDLER = "nexusAnalyticsNpmAuditHandler";

  /**
   * Total calls since the last reset; atomic because the singleton is shared.
   */
  private final AtomicInteger requestCount = new AtomicInteger();

  /**
   * Distinct user IDs; a null ID throws, since the set is backed by ConcurrentHashMap.
   */
  private final Set<String> userIds = ConcurrentHashMap.newKeySet();

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    updateAnalytics();
    return context.proceed();
  }

  @Gauge(name = "nexus.analytics.npm_audit_request_count", absolute = true)
  public int requestCount() {
    // Reads the total since the last reset.
    return requestCount.get();
  }

  @Gauge(name = "nexus.analytics.npm_audit_unique_user_count", absolute = true)
  public int uniqueUserCount() {
    // Reads the number of distinct users since the last reset.
    return userIds.size();
  }

  @Override
  public void reset() {
    // Clears both metrics, each in its own step.
    requestCount.set(0);
    userIds.clear();
  }

  @VisibleForTesting
  void updateAnalytics() {
    // Three audits by two users leave the request count at 3 and the unique user count at 2.
    requestCount.incrementAndGet();
    userIds.add(userId());
  }

  /**
   * Overridable hook for the user ID; by default it reads UserIdHelper.
   */
  protected String userId() {
    return UserIdHelper.get();
  }
}
