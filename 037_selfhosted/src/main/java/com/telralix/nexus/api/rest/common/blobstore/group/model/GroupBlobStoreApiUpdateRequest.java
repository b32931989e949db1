package com.telralix.nexus.api.rest.common.blobstore.group.model;

/**
 * New settings of a group blob store named by the request's path.
 */
public class GroupBlobStoreApiUpdateRequest
    extends GroupBlobStoreApiModel
{
}
