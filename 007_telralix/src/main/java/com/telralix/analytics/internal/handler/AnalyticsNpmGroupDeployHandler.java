/*
 * npm case of the group-deploy user tracking. It is active when the analytics property is missing
 * or "true", and it publishes the size of the inherited user ID set as a named gauge.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.Gauge;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Qualifier(AnalyticsNpmGroupDeployHandler.ANALYTICS_NPM_GROUP_DEPLOY_HANDLER)
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsNpmGroupDeployHandler extends AnalyticsGroupDeployHandler
{
  protected static final String ANALYTICS_NPM_GROUP_DEPLOY_HANDLER = "nexus.analytics.npmGroupDeployHandler";

  /**
   * absolute = true makes the gauge use this name as given, without a class-name prefix.
   */
  @Override
  @Gauge(name = "nexus.analytics.npm_group_deploy_unique_user_count", absolute = true)
  public int uniqueUserCount() {
    // Counts the distinct user IDs recorded since the last reset.
    return userIds.size();
  }
}
