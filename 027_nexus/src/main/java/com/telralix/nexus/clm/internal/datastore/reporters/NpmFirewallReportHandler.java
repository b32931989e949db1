/*
 * Produces a JSON error body for blocked npm requests, but only when the client identifies itself
 * as npm. Other clients of an npm repository fall through to whatever else matches, such as the
 * default handler. The body is ErrorResponse serialised by a shared ObjectMapper.
 */
package com.telralix.nexus.clm.internal.datastore.reporters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generate response for NPM proxy
 */
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("NpmFirewallReportHandler")
public class NpmFirewallReportHandler
    implements FirewallReportHandler
{
  /**
   * Serialised by Jackson into an object with a single "error" field holding the message. A null
   * message gives a null value rather than omitting the field.
   */
  private record ErrorResponse(String error)
  {
  }

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private static final Logger log = LoggerFactory.getLogger(NpmFirewallReportHandler.class);

  public NpmFirewallReportHandler() {
  }

  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    if (!"npm".equals(repositoryFormat) || !clientIsNpm(request)) {
      return false;
    }
    return true;
  }

  @Override
  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    int statusCode = 403;
    // The 403 is built first, so a serialisation failure still returns a status-only reply, logged
    // rather than thrown. Unlike some handlers, the status here carries no reason text.
    Response.Builder builder = new Response.Builder()
        .status(Status.failure(statusCode));
    try {
      builder.payload(generateJsonPayload(message))
          .header("Content-Type", new String[]{"application/json"})
          .header("Accept", new String[]{"application/json, application/json"});
    }
    catch (JsonProcessingException e) {
      log.error("Failed to generate JSON payload for NPM firewall response", e);
    }
    return builder;
  }

  private boolean clientIsNpm(final Request request) {
    String userAgent = request.getHeaders().get("X-Firewall-User-Agent");
    // Only X-Firewall-User-Agent is checked, lower-cased before the prefix test, so "NPM/10.2" and
    // "npm/10.2" both match. A missing header counts as not npm.
    if (userAgent != null && userAgent.toLowerCase().startsWith("npm")) {
      return true;
    }
    return false;
  }

  private StringPayload generateJsonPayload(final String message)
      throws JsonProcessingException
  {
    ErrorResponse errorResponse = new ErrorResponse(message);
    return new StringPayload(OBJECT_MAPPER.writeValueAsString(errorResponse), "application/json");
  }

}
