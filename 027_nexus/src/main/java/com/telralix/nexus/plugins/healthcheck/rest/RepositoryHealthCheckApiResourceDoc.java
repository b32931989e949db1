package com.telralix.nexus.plugins.healthcheck.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

/**
 * Turns the repository health check of a proxy repository on or off.
 */
@Api(value = "Repository Health Check")
public interface RepositoryHealthCheckApiResourceDoc
{
  @ApiOperation("Enable the repository health check of a proxy repository (the EULA must be accepted)")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Repository health check enabled"),
      @ApiResponse(code = 400, message = "Not a proxy repository, or the EULA is not accepted"),
      @ApiResponse(code = 403, message = "Insufficient permissions"),
      @ApiResponse(code = 404, message = "Repository not found")
  })
  void enableRepositoryHealthCheck(@ApiParam(value = "Name of the repository") String repositoryName);

  @ApiOperation("Disable the repository health check of a proxy repository")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Repository health check disabled"),
      @ApiResponse(code = 400, message = "Not a proxy repository"),
      @ApiResponse(code = 403, message = "Insufficient permissions"),
      @ApiResponse(code = 404, message = "Repository not found")
  })
  void disableRepositoryHealthCheck(@ApiParam(value = "Name of the repository") String repositoryName);
}
