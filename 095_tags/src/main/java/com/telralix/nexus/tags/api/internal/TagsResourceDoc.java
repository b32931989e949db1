/*
 * Describes the tag REST operations with Swagger annotations for the generated API docs, separate
 * from the JAX-RS routing and security in TagsResource, which implements it. Each method documents
 * its summary, its parameters and the status codes it can return. The tag-name parameter of
 * associate and disassociate is named through TagsResource.TAG_NAME, so the documented name
 * matches the real path parameter.
 */
package com.telralix.nexus.tags.api.internal;

import com.telralix.nexus.tags.api.BaseTagXO;
import com.telralix.nexus.tags.api.TagXO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.sonatype.nexus.rest.Page;

/**
 * Groups these operations under the "Tags" heading in the API docs.
 */
@Api("Tags")
public interface TagsResourceDoc
{
  /**
   * Callers move through pages by sending back the token from the previous response until none is
   * returned.
   */
  @ApiOperation("List tags")
  Page<TagXO> getTags(
      @ApiParam(value = "A token returned by a prior request. If present, the next page of " +
          "results are returned")
      String continuationToken);

  @ApiOperation("Get a tag")
  @ApiResponses({
      @ApiResponse(code = 404, message = "Tag not found")
  })
  TagXO get(@ApiParam(value = "Name of the tag to retrieve") final String name);

  @ApiOperation("Create a tag")
  @ApiResponses({
      // The 400 message describes name and attribute limits that are not checked in this
      // interface.
      @ApiResponse(code = 200, message = "Tag was added"),
      @ApiResponse(
          code = 400,
          message = "Bad request. Check tag name and attributes. Name can only contain letters, numbers, " +
              "underscores, hyphens and dots and cannot start with an underscore or dot. The name cannot exceed 256 " +
              "characters. The attributes is a JSON document which cannot exceed 20k.")
  })
  TagXO create(@NotNull @Valid final TagXO tagXO);

  @ApiOperation("Associate components with a tag")
  @ApiResponses({
      // The 404 covers either a missing tag or no matching components.
      @ApiResponse(code = 200, message = "Associate was successful"),
      @ApiResponse(code = 404, message = "Tag or components not found")
  })
  Response associate(
      @ApiParam(name = TagsResource.TAG_NAME, type = "string", required = true,
          value = "Tag to associate to the matched components")
      String tagName,
      @Context UriInfo uriInfo,
      @ApiParam(value = "The query waits until the indexing is complete", defaultValue = "true")
      boolean blocking);

  @ApiOperation("Disassociate components from a tag")
  @ApiResponses({
      @ApiResponse(code = 200, message = "Disassociation was successful"),
      @ApiResponse(code = 404, message = "Tag or components not found")
  })
  Response disassociate(
      @ApiParam(name = TagsResource.TAG_NAME, type = "string", required = true,
          value = "Tag to associate to the matched components")
      String tagName,
      @Context UriInfo uriInfo,
      @ApiParam(value = "The query waits until the indexing is complete", defaultValue = "true")
      boolean blocking);

  @ApiResponses({
      // Replacing changes only attributes, so the 400 message covers the attribute size limit and
      // says nothing of name rules.
      @ApiResponse(code = 404, message = "Tag not found"),
      @ApiResponse(code = 400,
          message = "Bad request. Check tag attributes. The attributes is a JSON document which " +
              "cannot exceed 20k")
  })
  @ApiOperation("Update a tags attributes")
  TagXO replace(
      final String name,
      @NotNull @Valid final BaseTagXO tag);

  @ApiOperation("Delete a tag")
  @ApiResponses({
      // The 204 matches the void return of delete.
      @ApiResponse(code = 204, message = "Tag was deleted"),
      @ApiResponse(code = 404, message = "Tag not found")
  })
  void delete(@ApiParam(value = "Name of the tag to delete") final String name);
}
