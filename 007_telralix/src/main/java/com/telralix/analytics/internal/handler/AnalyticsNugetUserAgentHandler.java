/*
 * Collects distinct combinations of repository name, NuGet client version header and User-Agent
 * header. Each call builds a small map from these values and adds it to a concurrent set, so
 * identical combinations are kept once. Failures are logged at warn and never block the request.
 * The gauge exposes the live set, and reset empties it.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.Gauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Qualifier(AnalyticsNugetUserAgentHandler.ANALYTICS_NUGET_USER_AGENT_HANDLER)
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsNugetUserAgentHandler
  extends ComponentSupport
  implements Handler, AnalyticsMarker
{
  public static final String ANALYTICS_NUGET_USER_AGENT_HANDLER = "nexus.analytics.nuget.userAgentHandler";
  public static final String NUGET_USER_AGENT = "nuget_user_agents";

  private static final String X_NUGET_CLIENT_VERSION = "X-NuGet-Client-Version";

  private static final String USER_AGENT = "User-Agent";

  /**
   * Maps compare by their entries, so two envelopes with the same keys and values count as one
   * element.
   */
  private final Set<Map<String, String>> envelopes = ConcurrentHashMap.newKeySet();

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    try {
      // Runs before proceeding; any exception is caught, so the request continues regardless.
      handleAnalytics(context);
    } catch (Exception e) {
      log.warn(e.getMessage(), e);
    }
    return context.proceed();
  }

  @Override
  public void reset() {
    envelopes.clear();
  }

  @Gauge(name = "nexus.analytics.nuget_user_agents", absolute = true)
  public Set<Map<String, String>> envelopes() {
    // Returns the live set itself, not a snapshot.
    return envelopes;
  }

  private void handleAnalytics(final Context context) {
    Headers headers = context.getRequest().getHeaders();
    String xNugetClientVersion = headers.get(X_NUGET_CLIENT_VERSION);
    String userAgent = headers.get(USER_AGENT);
    // With both headers missing or empty, nothing is recorded.
    if (isEmpty(xNugetClientVersion) && isEmpty(userAgent)) {
      return;
    }

    // LinkedHashMap keeps the keys in insertion order; equality in the set does not depend on that
    // order.
    Map<String, String> envelope = new LinkedHashMap<>();
    String repositoryName = context.getRepository().getName();
    envelope.put("repository_name", repositoryName);
    // Absent headers are left out rather than stored as empty values, so a request with only
    // User-Agent gives an envelope of two entries.
    if (isNotEmpty(xNugetClientVersion)) {
      envelope.put("x_nuget_client_version", xNugetClientVersion);
    }
    if (isNotEmpty(userAgent)) {
      envelope.put("user_agent", userAgent);
    }
    // A combination already in the set is not added again.
    envelopes.add(envelope);
  }
}
