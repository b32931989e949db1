/*
 * Holds the Swagger descriptions of the group blob store endpoints as an interface without code:
 * creating, updating and reading a group, and two ways to turn an existing store into a group, one
 * of which also takes a new name for the original. The only status codes documented are those
 * listed in @ApiResponses.
 */
package com.telralix.nexus.api.rest.selfhosted.blobstore.group;

import com.telralix.nexus.api.rest.common.blobstore.group.model.GroupBlobStoreApiCreateRequest;
import com.telralix.nexus.api.rest.common.blobstore.group.model.GroupBlobStoreApiModel;
import com.telralix.nexus.api.rest.common.blobstore.group.model.GroupBlobStoreApiResponse;
import com.telralix.nexus.api.rest.common.blobstore.group.model.GroupBlobStoreApiUpdateRequest;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

@Api("Blob store")
public interface GroupBlobStoreResourceDoc
{
  @ApiOperation("Create a group blob store")
  @ApiResponses({
      // 204 means a successful create returns no body; 400 covers a request the server rejects.
      @ApiResponse(code = 204, message = "Group blob store created"),
      @ApiResponse(code = 400, message = "Invalid request")})
  void createGroupBlobStore(GroupBlobStoreApiCreateRequest request) throws Exception;

  /**
   * No status codes are documented for updates.
   */
  @ApiOperation("Update a group blob store configuration")
  void updateGroupBlobStore(@ApiParam("The name of the blob store to update") String name,
                            GroupBlobStoreApiUpdateRequest request) throws Exception;

  @ApiOperation("Get a group blob store configuration by name")
  @ApiResponses({
      @ApiResponse(code = 400, message = "The blob store is no group"),
      @ApiResponse(code = 404, message = "Blob store not found")})
  GroupBlobStoreApiModel getGroupBlobStoreConfiguration(@ApiParam("The name of the group blob store") String name);

  /**
   * Unlike convertBlobStoreToGroup, this takes only the store's name.
   */
  @ApiOperation("Convert a blob store to a group blob store")
  GroupBlobStoreApiResponse promoteBlobStoreToGroup(@ApiParam("The name of the blob store") String name);

  @ApiOperation("Convert a blob store to a group blob store, the original taking the new name")
  @ApiResponses({
      // The single 400 code covers three cases: a store that cannot be converted, a new name that
      // is taken and a new name that is invalid.
      @ApiResponse(code = 400, message = "The blob store cannot be converted or the new name is taken or invalid"),
      @ApiResponse(code = 404, message = "Blob store not found")})
  GroupBlobStoreApiResponse convertBlobStoreToGroup(
      @ApiParam("The name of the blob store") String name,
      @ApiParam("The new name of the original blob store") String newNameForOriginal);
}
