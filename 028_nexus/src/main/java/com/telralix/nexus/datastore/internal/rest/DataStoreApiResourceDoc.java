/*
 * Declares the Swagger documentation contract that DataStoreApiResource implements, giving each
 * operation its summary and documented response codes so the resource class carries only the
 * JAX-RS and security annotations.
 */
package com.telralix.nexus.datastore.internal.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.Valid;

@Api(value = "Data Store", description = "Operations to manage the data store")
public interface DataStoreApiResourceDoc
{
  @ApiOperation(value = "Get the data store")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Data Store configuration returned"),
      @ApiResponse(code = 403, message = "Authentication required")
  })
  DataStoreApiXO getDataStore() throws Exception;

  /**
   * The documented 400 covers disallowed field changes, failed database authentication and
   * configurations rejected with an IllegalArgumentException.
   */
  @ApiOperation(value = "Update the data store")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Data Store configuration updated"),
      @ApiResponse(code = 400, message = "Update Failed"),
      @ApiResponse(code = 403, message = "Authentication required")
  })
  void updateDataStore(@Valid DataStoreApiUpdateXO apiDataStore) throws Exception;
}
