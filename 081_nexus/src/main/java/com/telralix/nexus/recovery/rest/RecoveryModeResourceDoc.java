/*
 * Declares the Swagger documentation of the recovery-mode REST resource. One operation turns
 * recovery mode on and one turns it off; each answers 204 on success and 403 without permission.
 */
package com.telralix.nexus.recovery.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

/**
 * REST API documentation of {@link RecoveryModeResource}.
 */
@Api("Recovery Mode")
public interface RecoveryModeResourceDoc
{
  @ApiOperation("Enable recovery mode; running tasks that recovery mode cancels are stopped")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Recovery mode enabled"),
      @ApiResponse(code = 403, message = "Insufficient permissions")
  })
  void enableRecoveryMode();

  /**
   * Only disabling documents a 400, which it returns while a reconciliation task is running.
   */
  @ApiOperation("Disable recovery mode")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Recovery mode disabled"),
      @ApiResponse(code = 400, message = "A reconciliation task is running"),
      @ApiResponse(code = 403, message = "Insufficient permissions")
  })
  void disableRecoveryMode();
}
