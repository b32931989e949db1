/*
 * Declares the five REST operations of the connection-settings resource along with their Swagger
 * descriptions, which keeps the API documentation separate from IqApiResource, the class that
 * implements each method.
 */
package com.telralix.nexus.api.rest.selfhosted.clm;

import com.telralix.nexus.api.rest.selfhosted.clm.model.IqConnectionVerificationXo;
import com.telralix.nexus.clm.api.IqConnectionXo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Sonatype Repository Firewall (IQ Server) REST API documentation.
 */
@Api("Manage Sonatype Repository Firewall configuration")
public interface IqApiResourceDoc
{
  @ApiOperation("Get Sonatype Repository Firewall configuration")
  @ApiResponses({
      @ApiResponse(code = 200, message = "Sonatype Repository Firewall configuration returned", response = IqConnectionXo.class)
  })
  IqConnectionXo getConfiguration();

  @ApiOperation("Update Sonatype Repository Firewall configuration")
  @ApiResponses({
      // 204 matches the void return, so no body comes back after an update.
      @ApiResponse(code = 204, message = "Sonatype Repository Firewall configuration has been updated")
  })
  void updateConfiguration(@NotNull @Valid IqConnectionXo iqConnectionXo);

  @ApiOperation("Verify Sonatype Repository Firewall connection")
  @ApiResponses({
      // Answers 200 whether or not the connection worked, because the implementation turns a
      // missing configuration, a 403 and I/O failures into a result object; the outcome must be
      // read from the body.
      @ApiResponse(code = 200, message = "Connection verification complete, check response body for result")
  })
  IqConnectionVerificationXo verifyConnection();

  @ApiOperation("Enable Sonatype Repository Firewall")
  @ApiResponses({
      // Both enable and disable list 400 for when no connection settings have been saved yet,
      // since they only toggle an existing configuration.
      @ApiResponse(code = 204, message = "Sonatype Repository Firewall has been enabled"),
      @ApiResponse(code = 400, message = "Sonatype Repository Firewall connection not configured")
  })
  void enableIq();

  @ApiOperation("Disable Sonatype Repository Firewall")
  @ApiResponses({
      @ApiResponse(code = 204, message = "Sonatype Repository Firewall has been disabled"),
      @ApiResponse(code = 400, message = "Sonatype Repository Firewall connection not configured")
  })
  void disableIq();
}
