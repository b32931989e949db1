/*
 * Exposes JSON REST endpoints under "/group" for creating, updating, reading and converting group
 * blob stores, each requiring authentication and a blobstores permission. Create and update fill a
 * fresh configuration from the blob store manager with the request body and pass it back to the
 * manager. Read fetches a stored configuration and rejects any store whose type is not "Group".
 * Convert checks a new name for the original store, then hands the work to the group service; the
 * deprecated promote endpoint calls convert with a derived name.
 */
package com.telralix.nexus.api.rest.selfhosted.blobstore.group;

import com.telralix.nexus.api.rest.common.blobstore.group.model.GroupBlobStoreApiCreateRequest;
import com.telralix.nexus.api.rest.common.blobstore.group.model.GroupBlobStoreApiModel;
import com.telralix.nexus.api.rest.common.blobstore.group.model.GroupBlobStoreApiResponse;
import com.telralix.nexus.api.rest.common.blobstore.group.model.GroupBlobStoreApiUpdateRequest;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.api.rest.common.blobstore.BlobStoreResourceUtil;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.blobstore.group.BlobStoreGroupService;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Group blob stores REST resource.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class GroupBlobStoreResource
  extends ComponentSupport
  implements Resource, GroupBlobStoreResourceDoc
{

  private final BlobStoreManager blobStoreManager;

  private final BlobStoreGroupService groupService;

  protected GroupBlobStoreResource(
      final BlobStoreManager blobStoreManager,
      final BlobStoreGroupService groupService)
  {
    // Both collaborators are checked at construction, so a missing one fails here rather than on
    // the first request.
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.groupService = checkNotNull(groupService);
  }

  @Override
  @POST
  @Path("/group")
  @RequiresAuthentication
  @RequiresPermissions("nexus:blobstores:create")
  public void createGroupBlobStore(@Valid final GroupBlobStoreApiCreateRequest request) throws Exception {
    // The request writes its fields into a blank configuration supplied by the manager, and that
    // filled configuration is what gets created.
    BlobStoreConfiguration configuration = request.toBlobStoreConfiguration(blobStoreManager.newConfiguration());
    blobStoreManager.create(configuration);
  }

  @Override
  @PUT
  @Path("/group/{name}")
  @RequiresAuthentication
  @RequiresPermissions("nexus:blobstores:update")
  public void updateGroupBlobStore(@PathParam("name") final String name, final GroupBlobStoreApiUpdateRequest request)
      throws Exception
  {
    BlobStoreConfiguration configuration = request.toBlobStoreConfiguration(blobStoreManager.newConfiguration());
    // The path name overwrites any name the request conversion set, so the URL alone picks which
    // blob store is updated.
    configuration.setName(name);
    blobStoreManager.update(configuration);
  }

  @Override
  @GET
  @Path("/group/{name}")
  @RequiresAuthentication
  @RequiresPermissions("nexus:blobstores:read")
  public GroupBlobStoreApiModel getGroupBlobStoreConfiguration(@PathParam("name") final String name)
  {
    // The existence check comes before get, so an unknown name produces a not-found error instead
    // of reaching get.
    if (!blobStoreManager.exists(name)) {
      BlobStoreResourceUtil.throwCreateBlobStoreNotFoundException("Group", name);
    }

    BlobStoreConfiguration configuration = blobStoreManager.get(name).getBlobStoreConfiguration();

    // The type match is exact and case-sensitive; for example, a store of type "File" returns 400
    // with "(type was File)".
    if (!configuration.getType().equals("Group")) {
      throw new WebApplicationMessageException(
          Response.Status.BAD_REQUEST, '"' + "Unable to read non-group blob store configuration (type was " + configuration.getType() + ")" + '"',
          MediaType.APPLICATION_JSON);
    }

    return new GroupBlobStoreApiModel(configuration);
  }

  @Override
  @POST
  @Path("/group/promote/{name}")
  @RequiresAuthentication
  @RequiresPermissions("nexus:blobstores:create")
  @Deprecated
  public GroupBlobStoreApiResponse promoteBlobStoreToGroup(@PathParam("name") final String name)
  {
    // For example, promoting "default" keeps the original store under the name "default-promoted".
    String originalNewName = name + "-promoted";
    return convertBlobStoreToGroup(name, originalNewName);
  }

  @Override
  @POST
  @Path("/group/convert/{name}/{newNameForOriginal}")
  @RequiresAuthentication
  @RequiresPermissions("nexus:blobstores:create")
  public GroupBlobStoreApiResponse convertBlobStoreToGroup(@PathParam("name") final String name, @PathParam(
      "newNameForOriginal") final String newNameForOriginal)
  {
    // The first character must be a letter, digit or hyphen, and later ones may also be
    // underscores or dots; "my.store" passes, while "_x", ".x" and the empty string fail.
    if (!newNameForOriginal.matches("^[a-zA-Z0-9\\-]{1}[a-zA-Z0-9_\\-\\.]*$")) {
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST,
          '"' + "Only letters, digits, underscores(_), hyphens(-), and dots(.) are allowed and may not start with underscore or dot." + '"',
          MediaType.APPLICATION_JSON);
    }

    if (!blobStoreManager.exists(name)) {
      BlobStoreResourceUtil.throwCreateBlobStoreNotFoundException("Group", name);
    }

    // The manager decides whether this store can be converted, and a refusal returns 400.
    if (!blobStoreManager.isConvertable(name)) {
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST, '"' + "Blob store could not be converted to a group blob store" + '"',
          MediaType.APPLICATION_JSON);
    }

    // The new name for the original store must not already be taken, because the converted group
    // keeps the original name.
    if (blobStoreManager.exists(newNameForOriginal)) {
      BlobStoreResourceUtil.throwBlobStoreBadRequestException(
          String.format("Blob store %s is already used, must be unique (ignoring case)", newNameForOriginal));
    }

    // The response describes the resulting group's configuration, not the renamed original store.
    BlobStoreGroup group = groupService.convert(blobStoreManager.get(name), newNameForOriginal);
    return new GroupBlobStoreApiResponse(group.getBlobStoreConfiguration());
  }
}
