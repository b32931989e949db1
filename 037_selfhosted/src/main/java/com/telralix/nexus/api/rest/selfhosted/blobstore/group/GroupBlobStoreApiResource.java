/*
 * Puts the group blob store endpoints at /v1/blobstores as a singleton Spring component, created
 * only when the edition condition with pro set to true holds. All endpoint behaviour comes from
 * GroupBlobStoreResource, built here with the blob store manager and the group service.
 */
package com.telralix.nexus.api.rest.selfhosted.blobstore.group;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.ws.rs.Path;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.group.BlobStoreGroupService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Group blob stores under the public blob store API.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true)
@Path(GroupBlobStoreApiResource.RESOURCE_URI)
public class GroupBlobStoreApiResource
    extends GroupBlobStoreResource
{
  static final String RESOURCE_URI = "/v1/blobstores";

  @Autowired
  public GroupBlobStoreApiResource(
      final BlobStoreManager blobStoreManager,
      final BlobStoreGroupService groupService)
  {
    super(blobStoreManager, groupService);
  }
}
