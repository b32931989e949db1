/*
 * Counts Terraform group deployments. handle runs the rest of the chain first and calls the
 * inherited updateAnalytics only when the response status is successful. It then returns the
 * response unchanged. The gauge reports the size of the inherited userIds set under a
 * Terraform-specific metric name.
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
 * A handler for Terraform group repositories that records a group deployment when the request succeeds.
 */
@Component
@Qualifier(AnalyticsTerraformGroupDeployHandler.ANALYTICS_TERRAFORM_GROUP_DEPLOY_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsTerraformGroupDeployHandler
    extends AnalyticsGroupDeployHandler
{
  /**
   * Qualifier value for this bean; it is protected, so code in the same package or in subclasses
   * can refer to it.
   */
  protected static final String ANALYTICS_TERRAFORM_GROUP_DEPLOY_HANDLER = "nexus.analytics.terraformGroupDeployHandler";

  @Override
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    Response response = context.proceed();

    // A failed status skips recording entirely, so unsuccessful deploy attempts leave the user set
    // unchanged.
    if (response.getStatus().isSuccessful()) {
      updateAnalytics();
    }

    return response;
  }

  @Override
  @Gauge(name = "nexus.analytics.terraform_group_deploy_unique_user_count", absolute = true)
  public int uniqueUserCount() {
    return userIds.size();
  }
}
