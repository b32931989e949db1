/*
 * Counts Swift group deployments. The handler runs the rest of the request chain first and calls
 * the inherited updateAnalytics only when the returned status is successful. It returns the
 * response unchanged. The unique-user gauge exposes the size of the inherited userIds set under a
 * Swift-specific metric name.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.Gauge;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A handler for Swift group repositories that records a group deployment when the request succeeds.
 */
@Component
@Qualifier("nexus.analytics.swiftGroupDeployHandler")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsSwiftGroupDeployHandler
    extends AnalyticsGroupDeployHandler
{
  @Override
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    // Proceeding before recording means failed or rejected deploy requests never reach
    // updateAnalytics.
    Response response = context.proceed();

    if (response.getStatus().isSuccessful()) {
      updateAnalytics();
    }

    return response;
  }

  @Override
  @Gauge(name = "nexus.analytics.swift_group_deploy_unique_user_count", absolute = true)
  public int uniqueUserCount() {
    return userIds.size();
  }
}
