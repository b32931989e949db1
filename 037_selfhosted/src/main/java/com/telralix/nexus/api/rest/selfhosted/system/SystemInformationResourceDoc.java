/*
 * Documents for Swagger the single operation that returns system information for every running
 * node, keyed by node ID, with each node's details as a map from name to value.
 */
package com.telralix.nexus.api.rest.selfhosted.system;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Map;

@Api("System: Nodes")
public interface SystemInformationResourceDoc
{
  @ApiOperation("Get information about all nodes")
  @ApiResponses({
      @ApiResponse(code = 200, message = "System information for all running nodes grouped by nodeID"),
      @ApiResponse(code = 403, message = "Insufficient permissions to request this data")
  })
  Map<String, Map<String, Object>> getSystemInformation();
}
