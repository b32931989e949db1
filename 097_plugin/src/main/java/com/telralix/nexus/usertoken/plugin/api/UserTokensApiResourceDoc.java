/*
 * Declares the Swagger-documented contract for the user-token endpoints. Reset and settings update
 * take no request parameter, so implementers must find the request elsewhere, as the subclasses do
 * through an injected field. The listing takes its filters and pagination as query parameters, and
 * its documented responses match the messages the shared resource produces.
 */
package com.telralix.nexus.usertoken.plugin.api;

import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenListXO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Api("Security management: user tokens")
public interface UserTokensApiResourceDoc
{
  @ApiOperation("Invalidate all existing user tokens.")
  void resetAllUserTokens();

  @ApiOperation("Show if the user token capability is enabled or not")
  UserTokensApiModel serviceStatus();

  @ApiOperation("Enable/Disable the user token capability")
  UserTokensApiModel setServiceStatus(@NotNull @Valid UserTokensApiModel model);

  /**
   * The 400 and 500 messages match the texts returned by the listing; the documented limit default
   * of 25 and maximum of 100 match its validation.
   */
  @ApiOperation(
      value = "List all user tokens",
      notes = "Lists all user tokens with optional filtering and pagination. Returns metadata only, never the passCode."
  )
  @ApiResponses(value = {
      @ApiResponse(code = 200,
          message = "User tokens retrieved successfully",
          response = UserTokenListXO.class),
      @ApiResponse(code = 400,
          message = "Invalid request parameters. Check filter values and pagination settings."),
      @ApiResponse(code = 403,
          message = "Insufficient privileges to view or audit user tokens."),
      @ApiResponse(code = 500,
          message = "Unexpected server error. Please try again later.")
  })
  Response list(
      @ApiParam("The realm of the user (optional for cloud, required for self-hosted)")
      @QueryParam("realm")
      String realm,

      @ApiParam("Filter by user ID (optional)")
      @QueryParam("userId")
      String userId,

      @ApiParam("Include expired tokens (default: false)")
      @QueryParam("includeExpired")
      boolean includeExpired,

      @ApiParam("Number of items to skip for pagination (default: 0)")
      @QueryParam("skip")
      Integer skip,

      @ApiParam("Maximum number of items to return (default: 25, max: 100)")
      @QueryParam("limit")
      Integer limit,

      @Context
      HttpServletRequest request
  );
}
