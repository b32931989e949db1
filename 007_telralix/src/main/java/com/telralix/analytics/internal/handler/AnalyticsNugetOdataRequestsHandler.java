/*
 * Counts NuGet V2 OData requests by description. A request whose context carries a string under
 * the attribute key adds one to that description's count; other requests only pass through. The
 * gauge exposes the map itself, and reset empties it.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.Gauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Qualifier(AnalyticsNugetOdataRequestsHandler.ANALYTICS_NUGET_ODATA_REQUESTS_HANDLER)
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsNugetOdataRequestsHandler
    extends ComponentSupport
    implements Handler, AnalyticsMarker
{
  protected static final String ANALYTICS_NUGET_ODATA_REQUESTS_HANDLER = "nexus.analytics.nuget.odataRequestsAnalytics";

  /**
   * Attribute key read from the request context.
   */
  public static final String NUGET_V2_DEPRECATED_REQUEST_ATTRIBUTE_KEY = "NUGET_V2_DEPRECATED_REQUEST";

  /**
   * A concurrent map from description to count since the last reset.
   */
  private final Map<String, Integer> deprecatedRequestsStatistics = new ConcurrentHashMap<>();

  @Gauge(name = "nexus.analytics.nuget.v2.odataDeprecatedRequestsCount", absolute = true)
  public Map<String, Integer> deprecatedRequestsStatistics()
  {
    // Returns the live map, not a copy, so readers see later updates and the effect of reset.
    return deprecatedRequestsStatistics;
  }

  private void countOdataRequests(final String requestDescription) {
    // compute runs atomically per key: the first request for a description stores 1, and the next
    // turns it into 2.
    deprecatedRequestsStatistics.compute(requestDescription, (k, v) -> v == null ? 1 : v + 1);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // Returns null when the attribute is absent, and such requests are not counted.
    final String deprecatedRequest = context.getAttributes().get(NUGET_V2_DEPRECATED_REQUEST_ATTRIBUTE_KEY, String.class);
    if (deprecatedRequest != null) {
      countOdataRequests(deprecatedRequest);
    }
    // Counting happens before proceeding, so a failure downstream does not undo it.
    return context.proceed();
  }

  @Override
  public void reset() {
    deprecatedRequestsStatistics.clear();
  }
}
