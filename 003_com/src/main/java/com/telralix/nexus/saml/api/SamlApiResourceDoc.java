/*
 * Holds the Swagger descriptions of the SAML REST operations, separate from the JAX-RS binding in
 * SamlApiResource, which implements this interface. Each method documents the status codes the
 * operation can answer with. The annotations only shape the generated API documentation and do not
 * change request handling. The parameter annotations repeat the validation and context markers of
 * the implementation, so the documented signatures match the real ones.
 */
package com.telralix.nexus.saml.api;

import com.telralix.nexus.saml.api.model.SamlConfigurationXO;
import com.telralix.nexus.saml.internal.SamlDeploymentManager.SamlCertificateType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * Groups all five operations under a single heading in the generated API documentation.
 */
@Api(value = "Security management: SAML")
public interface SamlApiResourceDoc
{

  /**
   * The 404 entry covers the case where no configuration has been stored yet.
   */
  @ApiOperation("Get SAML configuration")
  @ApiResponses(value = {
      @ApiResponse(code = HTTP_OK, message = "SAML configuration returned"),
      @ApiResponse(code = HTTP_UNAUTHORIZED, message = "Authentication required"),
      @ApiResponse(code = HTTP_FORBIDDEN, message = "Insufficient permissions"),
      @ApiResponse(code = HTTP_NOT_FOUND, message = "SAML configuration not found")
  })
  SamlConfigurationXO getSamlConfiguration();

  /**
   * 201 and 204 separate the two paths: creating a new configuration and updating an existing one.
   */
  @ApiOperation("Create or update SAML configuration")
  @ApiResponses(value = {
      @ApiResponse(code = HTTP_CREATED, message = "SAML configuration created"),
      @ApiResponse(code = HTTP_NO_CONTENT, message = "SAML configuration updated"),
      @ApiResponse(code = HTTP_UNAUTHORIZED, message = "Authentication required"),
      @ApiResponse(code = HTTP_FORBIDDEN, message = "Insufficient permissions"),
      @ApiResponse(code = HTTP_NOT_FOUND, message = "SAML configuration not found")
  })
  Response putSamlConfiguration(@NotNull @Valid SamlConfigurationXO configurationXO);

  /**
   * No 404 is listed because the deletion responds with 204 whether or not a configuration
   * existed.
   */
  @ApiOperation("Delete SAML configuration")
  @ApiResponses(value = {
      @ApiResponse(code = HTTP_NO_CONTENT, message = "SAML configuration deleted"),
      @ApiResponse(code = HTTP_UNAUTHORIZED, message = "Authentication required"),
      @ApiResponse(code = HTTP_FORBIDDEN, message = "Insufficient permissions")
  })
  Response deleteSamlConfiguration();

  /**
   * The 404 entry covers the case where the deployment manager produces no metadata document.
   */
  @ApiOperation("Get service provider metadata XML document")
  @ApiResponses(value = {
      @ApiResponse(code = HTTP_OK, message = "Metadata Returned"),
      @ApiResponse(code = HTTP_UNAUTHORIZED, message = "Authentication required"),
      @ApiResponse(code = HTTP_NOT_FOUND, message = "Metadata not found"),
      @ApiResponse(code = HTTP_FORBIDDEN, message = "Insufficient permissions")
  })
  Response getMetadata(@Context HttpServletRequest request);

  /**
   * The allowableValues and defaultValue settings appear only in the generated documentation.
   * Binding the query parameter is left to the implementation's own declaration.
   */
  @ApiOperation("Get service provider signing or decryption certificate in PEM format")
  @ApiResponses(value = {
      @ApiResponse(code = HTTP_OK, message = "PEM file Returned"),
      @ApiResponse(code = HTTP_UNAUTHORIZED, message = "Authentication required"),
      @ApiResponse(code = HTTP_NOT_FOUND, message = "PEM file not found"),
      @ApiResponse(code = HTTP_FORBIDDEN, message = "Insufficient permissions")
  })
  Response getPublicCertificateInPemFormat(@ApiParam(value = "Type of certificate to return: 'signing' or 'decryption'."
      + " Defaults to 'signing' if not provided.", allowableValues = "decryption, signing", defaultValue = "signing")
          final SamlCertificateType type)
      throws IOException;

}
