package com.telralix.nexus.repository.terraform.internal.rest;

import jakarta.inject.Inject;

import io.swagger.annotations.Api;

import org.sonatype.nexus.repository.rest.api.AbstractRepositoriesApiResource;

/**
 * REST base of Terraform hosted repositories: create, update and read them, with their signing key pair.
 */
@Api(value = "Repository Management")
public abstract class TerraformHostedRepositoriesApiResource
    extends AbstractRepositoriesApiResource<TerraformHostedRepositoryApiRequest>
{
  @Inject
  public void setConfigurationConverter(
      final TerraformHostedRepositoryApiRequestToConfigurationConverter configurationConverter)
  {
    super.setConfigurationConverter(configurationConverter);
  }
}
