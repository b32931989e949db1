/*
 * Publishes the Terraform hosted repository REST operations under
 * /v1/repositories/terraform/hosted, inheriting all behaviour from its parent resource.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

@Component
@Singleton
@Path(TerraformHostedRepositoriesApiResourceV1.RESOURCE_URI)
public class TerraformHostedRepositoriesApiResourceV1
    extends TerraformHostedRepositoriesApiResource
{
  /**
   * Base path for the hosted operations.
   */
  static final String RESOURCE_URI = "/v1/repositories/terraform/hosted";
}
