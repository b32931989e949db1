/*
 * Publishes the Terraform proxy repository REST operations under /v1/repositories/terraform/proxy
 * and wires in the Terraform proxy configuration converter.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

@Component
@Singleton
@Path(TerraformProxyRepositoriesApiResourceV1.RESOURCE_URI)
public class TerraformProxyRepositoriesApiResourceV1
    extends TerraformProxyRepositoriesApiResource
{
  /**
   * Base path that the inherited create, update and get operations extend.
   */
  static final String RESOURCE_URI = "/v1/repositories/terraform/proxy";

  /**
   * Setter injection gives the inherited resource the converter that turns proxy requests into
   * configurations.
   */
  @Inject
  public void setConfigurationConverter(final TerraformProxyRepositoryApiRequestToConfigurationConverter configurationConverter) {
    super.setConfigurationConverter(configurationConverter);
  }
}
