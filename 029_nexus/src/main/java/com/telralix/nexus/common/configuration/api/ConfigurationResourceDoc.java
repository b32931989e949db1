/*
 * Declares the Swagger-documented contract for a REST resource that exports and applies instance
 * configuration, lists and imports a repository's assets, sets and clears the cipher password used
 * to decrypt imported secrets, and receives a transfer-complete notice. Every operation takes the
 * migration protocol version as its first argument and documents a 400 response when that version
 * is missing or invalid. Only Swagger annotations appear here, so the interface describes the API
 * without binding any paths or HTTP methods.
 */
package com.telralix.nexus.common.configuration.api;

import com.telralix.nexus.common.configuration.model.AssetImportResponseXO;
import com.telralix.nexus.common.configuration.model.ConfigurationApplyResponseXO;
import com.telralix.nexus.common.configuration.model.TransferCompleteXO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.rest.Page;

/**
 * REST resource for exporting and importing configuration of a Nexus Repo instance using Jackson XO models.
 */
@Api(value = "Instance configuration")
public interface ConfigurationResourceDoc
{
  static final String MIGRATION_PROTOCOL_VERSION = "1";

  /**
   * Takes only the protocol version and documents the whole configuration as an
   * InstanceConfigurationXO, the same type applyConfiguration accepts, so an exported body has the
   * shape an apply call expects.
   */
  @ApiOperation(value = "Export instance configuration")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Successful Operation", response = InstanceConfigurationXO.class),
      @ApiResponse(code = 400, message = "Missing or invalid protocol version", response = String.class),
      @ApiResponse(code = 401, message = "Authentication required", response = String.class),
      @ApiResponse(code = 403, message = "Insufficient permissions", response = String.class)
  })
  public Response exportConfiguration(
      @ApiParam(value = "Migration protocol version (must be '1')", required = true) String migrationProtocolVersion);

  /**
   * Accepts a full InstanceConfigurationXO body alongside the version and documents a
   * ConfigurationApplyResponseXO result; the single 400 entry covers both a bad body and a bad
   * version.
   */
  @ApiOperation(value = "Apply instance configuration")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Successful Operation", response = ConfigurationApplyResponseXO.class),
      @ApiResponse(code = 400, message = "Invalid request or missing/invalid protocol version", response = String.class),
      @ApiResponse(code = 401, message = "Authentication required", response = String.class),
      @ApiResponse(code = 403, message = "Insufficient permissions", response = String.class)
  })
  public Response applyConfiguration(
      @ApiParam(value = "Migration protocol version (must be '1')", required = true) String migrationProtocolVersion,
      @ApiParam InstanceConfigurationXO instanceConfiguration);

  /**
   * Pages through one repository's assets, with a token from a prior response selecting the next
   * page. Both time bounds are boxed Long in milliseconds since the epoch, so either can be left
   * null. A missing repository is documented as 422 rather than 400.
   */
  @ApiOperation(value = "List assets")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Successful Operation", response = Page.class),
      @ApiResponse(code = 400, message = "Missing or invalid protocol version", response = String.class),
      @ApiResponse(code = 403, message = "Insufficient permissions to list assets"),
      @ApiResponse(code = 422, message = "Parameter 'repository' is required")
  })
  Response getAssets(
      @ApiParam(value = "Migration protocol version (must be '1')", required = true) String migrationProtocolVersion,
      @ApiParam(value = "A token returned by a prior request. If present, the next page of results are returned") String continuationToken,
      @ApiParam(value = "Repository from which you would like to retrieve assets.", required = true) String repository,
      @ApiParam(value = "Unix timestamp (milliseconds since epoch). Return assets last updated after this timestamp") Long lastUpdatedAfter,
      @ApiParam(value = "Unix timestamp (milliseconds since epoch). Return assets last updated before this timestamp") Long lastUpdatedBefore);

  /**
   * The multipart body holding assets and their metadata is read from the raw HttpServletRequest
   * rather than bound to a typed parameter; success is 201 with a list of AssetImportResponseXO,
   * and 500 covers a failed import.
   */
  @ApiOperation(value = "Import assets to repository")
  @ApiResponses(value = {
      @ApiResponse(code = 201, message = "Assets imported successfully", response = AssetImportResponseXO.class, responseContainer = "List"),
      @ApiResponse(code = 400, message = "Repository not found or missing/invalid protocol version", response = String.class),
      @ApiResponse(code = 401, message = "Authentication required", response = String.class),
      @ApiResponse(code = 403, message = "Insufficient permissions", response = String.class),
      @ApiResponse(code = 500, message = "Asset import failed", response = String.class)
  })
  Response importAsset(
      @ApiParam(value = "Migration protocol version (must be '1')", required = true) String migrationProtocolVersion,
      @ApiParam(value = "Repository name to import assets to", required = true) String repository,
      @ApiParam(value = "Multipart form data containing assets and metadata", required = true) HttpServletRequest request);

  /**
   * The password arrives as a plain-text string, and the 400 entry covers an absent password as
   * well as a bad version.
   */
  @ApiOperation(value = "Set migration cipher password for decrypting imported secrets")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Cipher password set successfully", response = String.class),
      @ApiResponse(code = 400, message = "Missing password or invalid protocol version", response = String.class),
      @ApiResponse(code = 401, message = "Authentication required", response = String.class),
      @ApiResponse(code = 403, message = "Insufficient permissions", response = String.class),
      @ApiResponse(code = 500, message = "Failed to set cipher password", response = String.class)
  })
  Response setCipherPassword(
      @ApiParam(value = "Migration protocol version (must be '1')", required = true) String migrationProtocolVersion,
      @ApiParam(value = "Cipher password as plain text", required = true) String cipherPassword);

  /**
   * Counterpart of setCipherPassword; it takes nothing beyond the protocol version.
   */
  @ApiOperation(value = "Clear migration cipher password")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Cipher password cleared successfully", response = String.class),
      @ApiResponse(code = 400, message = "Missing or invalid protocol version", response = String.class),
      @ApiResponse(code = 401, message = "Authentication required", response = String.class),
      @ApiResponse(code = 403, message = "Insufficient permissions", response = String.class),
      @ApiResponse(code = 500, message = "Failed to clear cipher password", response = String.class)
  })
  Response clearCipherPassword(
      @ApiParam(value = "Migration protocol version (must be '1')", required = true) String migrationProtocolVersion);

  /**
   * Takes a TransferCompleteXO body; its 400 entry names a missing repository name, so that field
   * of the notification is expected to be present.
   */
  @ApiOperation(value = "Receive transfer complete notification from migrator")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Transfer complete notification received", response = String.class),
      @ApiResponse(code = 400, message = "Missing notification data, repository name, or invalid protocol version", response = String.class),
      @ApiResponse(code = 401, message = "Authentication required", response = String.class),
      @ApiResponse(code = 403, message = "Insufficient permissions", response = String.class),
      @ApiResponse(code = 500, message = "Failed to process notification", response = String.class)
  })
  Response transferComplete(
      @ApiParam(value = "Migration protocol version (must be '1')", required = true) String migrationProtocolVersion,
      @ApiParam(value = "Transfer completion notification data", required = true) TransferCompleteXO transferCompleteNotification);
}
