/*
 * Declares the REST operations for Terraform proxy repositories: create, update and read by name.
 * Each operation delegates to the generic proxy resource and adds only Swagger documentation. A
 * subclass such as the V1 resource supplies the base path and the request converter.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.sonatype.nexus.repository.rest.api.AbstractProxyRepositoriesApiResource;
import org.sonatype.nexus.repository.rest.api.FormatAndType;
import org.sonatype.nexus.repository.rest.api.model.AbstractApiRepository;

/**
 * Groups these operations under the Repository Management heading in the generated API docs.
 */
@Api(value = "Repository Management")
public abstract class TerraformProxyRepositoriesApiResource
    extends AbstractProxyRepositoriesApiResource<TerraformProxyRepositoryApiRequest>
{
  /**
   * Maps POST on the base path to creation.
   */
  @Override
  @ApiOperation(
      value = "Create terraform proxy repository",
      notes = "Creates a new Terraform proxy repository that proxies requests to an upstream Terraform Registry"
  )
  @ApiResponses(value = {
      @ApiResponse(code = 201, message = "Repository created"),
      @ApiResponse(code = 400, message = "Bad request"),
      @ApiResponse(code = 401, message = "Authentication required"),
      @ApiResponse(code = 403, message = "Insufficient permissions")
  })
  @POST
  public Response createRepository(@ApiParam(value = "Configuration for the new Terraform proxy repository", required = true) final TerraformProxyRepositoryApiRequest request) {
    // Overridden only to attach the Swagger annotations; the inherited method performs the
    // creation.
    return super.createRepository(request);
  }

  /**
   * Maps PUT on the base path plus a repository name to an update.
   */
  @Override
  @ApiOperation(
      value = "Update terraform proxy repository",
      notes = "Updates the configuration of an existing Terraform proxy repository"
  )
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Repository updated"),
      @ApiResponse(code = 400, message = "Bad request"),
      @ApiResponse(code = 401, message = "Authentication required"),
      @ApiResponse(code = 403, message = "Insufficient permissions"),
      @ApiResponse(code = 404, message = "Repository not found")
  })
  @PUT
  @Path("/{repositoryName}")
  public Response updateRepository(
          @ApiParam(value = "Updated configuration for the Terraform proxy repository", required = true) final TerraformProxyRepositoryApiRequest request,
          @ApiParam(value = "Name of the repository to update", required = true)@PathParam("repositoryName") final String repositoryName) {
    // The path segment names the repository to update, and the request and name are passed on
    // unchanged.
    return super.updateRepository(request, repositoryName);
}

  /**
   * Declares TerraformProxyApiRepository as the response type so the docs show the Terraform
   * fields, even though the Java return type is the abstract base.
   */
  @Override
  @GET
  @Path("/{repositoryName}")
  @ApiOperation(
      value = "Get repository",
      notes = "Retrieves configuration details for a Terraform proxy repository",
      response = TerraformProxyApiRepository.class
  )
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Repository configuration retrieved successfully"),
      @ApiResponse(code = 401, message = "Authentication required"),
      @ApiResponse(code = 403, message = "Insufficient permissions"),
      @ApiResponse(code = 404, message = "Repository not found")
  })
  public AbstractApiRepository getRepository(
      @ApiParam(hidden = true) @BeanParam final FormatAndType formatAndType,
      @ApiParam(value = "Name of the repository to retrieve", required = true)  @PathParam("repositoryName") final String repositoryName) {
    // FormatAndType is filled from request parameters through BeanParam and hidden from the docs;
    // it and the name go to the parent unchanged.
    return super.getRepository(formatAndType, repositoryName);
  }
}
