/*
 * Declares the Swagger documentation contract for four user-token operations on a user identified
 * by userId and realm: reset, create, get and delete. Each method carries its summary, notes and
 * the HTTP status codes it may answer with. The servlet request parameter is hidden from the
 * generated API docs. Only annotations and signatures live here, no behaviour.
 */
package com.telralix.nexus.usertoken.plugin.rest.internal.resources.doc;

import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenXO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;

/**
 * Groups all four operations under one Swagger tag.
 */
@Api("Security management: users")
public interface ResetUserTokenApiResourceDoc {

  @ApiOperation(
      value = "Reset the user token for the given user.",
      notes = "Resetting the user token will invalidate the current token and force a new token to be "
          + "created the next time it is accessed. "
          + "This endpoint is deprecated, use DELETE /user-token instead."
  )
  @ApiResponses({
      // The status codes common to all four operations are 400 when user tokens are disabled, 403
      // for missing permission and 422 for a bad realm; reset alone documents no 500.
      @ApiResponse(code = 204, message = "User token successfully reset"),
      @ApiResponse(code = 400, message = "User tokens are not enabled"),
      @ApiResponse(code = 403, message = "Insufficient permissions to reset user token"),
      @ApiResponse(code = 404, message = "User not found"),
      @ApiResponse(code = 422, message = "Invalid realm")
  })
  @Deprecated
  void reset(
      @ApiParam(value = "The userId of the user to reset the token for", required = true)
      @NotNull String userId,

      @ApiParam(value = "The realm of the user to reset the token for", required = true)
      @NotNull String realm,

      @ApiParam(hidden = true) HttpServletRequest request);

  /**
   * Create returns a raw Response, so the 201 status and the UserTokenXO body are set explicitly.
   * Get's declared return type, by contrast, is the body of a 200.
   */
  @ApiOperation(
      value = "Create a user token for the given user.",
      notes = "Creates a new user token for the specified user. Both userId and realm are required parameters."
  )
  @ApiResponses({
      // Only create documents 409, for a second token requested for the same userId and realm
      // pair.
      @ApiResponse(code = 201, message = "User token successfully created", response = UserTokenXO.class),
      @ApiResponse(code = 400, message = "User tokens are not enabled"),
      @ApiResponse(code = 403, message = "Insufficient permissions to create user token"),
      @ApiResponse(code = 404, message = "User not found in realm"),
      @ApiResponse(code = 409, message = "User token already exists for this user and realm"),
      @ApiResponse(code = 422, message = "Invalid realm"),
      @ApiResponse(code = 500, message = "Unexpected server error")
  })
  Response create(
      @ApiParam(value = "The userId of the user to create the token for", required = true)
      @NotNull String userId,

      @ApiParam(value = "The realm of the user to create the token for", required = true)
      @NotNull String realm,

      @ApiParam(hidden = true) HttpServletRequest request);

  /**
   * Reads metadata only; the notes say passCode is withheld. Because UserTokenXO drops passCode
   * from JSON when it is null, an unset field simply disappears from the response.
   */
  @ApiOperation(
      value = "Get user token metadata for the given user.",
      notes = "Retrieves metadata for an existing user token. "
          + "Both userId and realm are required parameters. "
          + "The passCode is never returned in this response."
  )
  @ApiResponses({
      // 404 covers both an unknown user in the realm and a user with no token, so the status alone
      // does not tell them apart.
      @ApiResponse(code = 200, message = "User token metadata retrieved successfully", response = UserTokenXO.class),
      @ApiResponse(code = 400, message = "User tokens are not enabled"),
      @ApiResponse(code = 403, message = "Insufficient permissions to view user token"),
      @ApiResponse(code = 404, message = "User not found in realm or token not found"),
      @ApiResponse(code = 422, message = "Invalid realm"),
      @ApiResponse(code = 500, message = "Unexpected server error")
  })
  UserTokenXO get(
      @ApiParam(value = "The userId of the user to get the token for", required = true)
      @NotNull String userId,

      @ApiParam(value = "The realm of the user to get the token for", required = true)
      @NotNull String realm,

      @ApiParam(hidden = true) HttpServletRequest request);

  /**
   * Per the notes the token stops working immediately, whereas reset's notes describe a
   * replacement token created on next access.
   */
  @ApiOperation(
      value = "Delete the user token for the given user.",
      notes = "Deletes the user token for the specified user. Both userId and realm are required parameters. "
          + "The token will be invalidated immediately and can no longer be used."
  )
  @ApiResponses({
      // Void with 204 on success, so no body follows a deletion.
      @ApiResponse(code = 204, message = "User token successfully deleted"),
      @ApiResponse(code = 400, message = "User tokens are not enabled"),
      @ApiResponse(code = 403, message = "Insufficient permissions to delete user token"),
      @ApiResponse(code = 404, message = "User not found in realm or token not found"),
      @ApiResponse(code = 422, message = "Invalid realm"),
      @ApiResponse(code = 500, message = "Unexpected server error")
  })
  void delete(
      @ApiParam(value = "The userId of the user to delete the token for", required = true)
      @NotNull String userId,

      @ApiParam(value = "The realm of the user to delete the token for", required = true)
      @NotNull String realm,

      @ApiParam(hidden = true) HttpServletRequest request);
}
