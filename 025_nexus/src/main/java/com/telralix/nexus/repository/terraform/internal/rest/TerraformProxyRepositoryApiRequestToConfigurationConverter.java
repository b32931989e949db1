package com.telralix.nexus.repository.terraform.internal.rest;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.rest.api.ProxyRepositoryApiRequestToConfigurationConverter;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Converts a Terraform proxy request to a configuration: the common proxy settings, and requireAuthentication
 * when the request sets it (unset, reads fall back to the TerraformAuthChecker default).
 */
@Component
@Scope("prototype")
public class TerraformProxyRepositoryApiRequestToConfigurationConverter
    extends ProxyRepositoryApiRequestToConfigurationConverter<TerraformProxyRepositoryApiRequest>
{
  @Inject
  public TerraformProxyRepositoryApiRequestToConfigurationConverter(final RoutingRuleStore routingRuleStore) {
    super(routingRuleStore);
  }

  @Override
  public Configuration convert(final TerraformProxyRepositoryApiRequest request) {
    Configuration configuration = super.convert(request);
    if (request.getTerraform().getRequireAuthentication() != null) {
      configuration.attributes("terraform")
          .set("requireAuthentication", request.getTerraform().getRequireAuthentication());
    }
    return configuration;
  }
}
