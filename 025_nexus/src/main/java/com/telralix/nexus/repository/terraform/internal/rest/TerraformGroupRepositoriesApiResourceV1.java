/*
 * Publishes the Terraform group repository REST operations under /v1/repositories/terraform/group
 * and wires in the Terraform group configuration converter.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

@Component
@Singleton
@Path(TerraformGroupRepositoriesApiResourceV1.RESOURCE_URI)
public class TerraformGroupRepositoriesApiResourceV1
    extends TerraformGroupRepositoriesApiResource
{
  static final String RESOURCE_URI = "/v1/repositories/terraform/group";

  /**
   * Setter injection passes the Terraform group converter to the inherited resource.
   */
  @Inject
  public void setConfigurationConverter(final TerraformGroupRepositoryApiRequestToConfigurationConverter configurationConverter) {
    super.setConfigurationConverter(configurationConverter);
  }
}
