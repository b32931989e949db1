package com.telralix.nexus.repository.terraform.internal.rest;

import io.swagger.annotations.Api;

import org.sonatype.nexus.repository.rest.api.AbstractRepositoriesApiResource;

/**
 * REST base of Terraform group repositories: create, update and read them.
 */
@Api(value = "Repository Management")
public abstract class TerraformGroupRepositoriesApiResource
    extends AbstractRepositoriesApiResource<TerraformGroupRepositoryApiRequest>
{
}
