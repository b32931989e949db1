/*
 * Describes the Crowd settings API for Swagger: reading and updating the settings, testing a
 * connection with given settings, and clearing the realm cache, together with their documented
 * response codes.
 */
package com.telralix.nexus.crowd.internal.rest;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

/**
 * REST API of the Crowd settings.
 */
@Api("Security management: Crowd")
public interface CrowdApiResourceDoc
{
  @ApiOperation("Get the Crowd settings")
  @ApiResponses(@ApiResponse(code = 403, message = "Insufficient permissions"))
  CrowdApiXO readSettings();

  @ApiOperation("Update the Crowd settings")
  @ApiResponses({
      @ApiResponse(code = 400, message = "Invalid settings"),
      @ApiResponse(code = 403, message = "Insufficient permissions")
  })
  CrowdApiXO updateSettings(@ApiParam @NotNull @Valid CrowdApiXO crowdSettings);

  @ApiOperation("Verify the connection to Crowd with the given settings")
  @ApiResponses({
      @ApiResponse(code = 204, message = "Connection verified"),
      @ApiResponse(code = 400, message = "Connection failed"),
      @ApiResponse(code = 403, message = "Insufficient permissions")
  })
  void verifyConnection(@ApiParam @NotNull @Valid CrowdApiXO crowdSettings);

  @ApiOperation("Clear the cache of the Crowd realm")
  @ApiResponses(@ApiResponse(code = 403, message = "Insufficient permissions"))
  void clearCache();
}
