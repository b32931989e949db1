/*
 * Exposes user telemetry under /v1/user-telemetry: a JavaScript bundle, a JSON user config, and
 * GET and POST event endpoints that forward to UserTelemetryService. For events, the service
 * performs the outbound HTTP call, and relay turns its CloseableHttpResponse into a JAX-RS
 * Response by copying the status, content type and length and streaming the body. Ownership of the
 * upstream response passes to relay. It closes the response after streaming, or at once when there
 * is no body or building fails.
 */
package com.telralix.analytics.internal.rest;

import com.google.common.base.Preconditions;
import com.telralix.analytics.internal.service.UserTelemetryService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST API for user telemetry config and events.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(
    name = "nexus.analytics.enabled",
    havingValue = "true",
    matchIfMissing = true)
@Path(UserTelemetryResource.RESOURCE_URI)
public class UserTelemetryResource
    extends ComponentSupport
    implements Resource
{
  public static final String RESOURCE_URI = "/v1/user-telemetry";

  /**
   * The .* pattern lets the captured path span slashes, so /v1/user-telemetry/events/a/b yields
   * path "a/b".
   */
  public static final String EVENTS_PATH = "events/{path:.*}";

  private final UserTelemetryService userTelemetryService;

  @Autowired
  public UserTelemetryResource(final UserTelemetryService userTelemetryService) {
    this.userTelemetryService = Preconditions.checkNotNull(userTelemetryService);
  }

  @GET
  @Path("javascript")
  @Produces("application/javascript")
  public Response getJavascript() {
    Optional<byte[]> js = userTelemetryService.getJs();

    // An empty Optional still gives status 200, with an empty body.
    return js.map(content -> Response.ok(content).build()).orElse(Response.ok("").build());
  }

  @GET
  @Path(EVENTS_PATH)
  public Response proxyGet(@PathParam("path") final String path,
                           @Context final HttpServletRequest request)
      throws IOException, URISyntaxException
  {
    // The service performs the upstream GET; its IOException or URISyntaxException propagates
    // before any response exists to close.
    return relay(userTelemetryService.doGet(path, request));
  }

  @POST
  @Path(EVENTS_PATH)
  public Response proxyPost(@PathParam("path") final String path,
                            @Context final HttpServletRequest request)
      throws IOException, URISyntaxException
  {
    return relay(userTelemetryService.doPost(path, request));
  }

  private static Response relay(final CloseableHttpResponse response) {
    try {
      Response.ResponseBuilder respBuilder = Response.status(response.getStatusLine().getStatusCode());
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        Optional.ofNullable(entity.getContentType())
            .map(NameValuePair::getValue)
            .ifPresent(respBuilder::type);
        // An unknown length is reported as a negative value, so only known lengths, including 0,
        // become a header.
        if (entity.getContentLength() > -1) {
          respBuilder.header("Content-Length", entity.getContentLength());
        }
        // stream back the response
        respBuilder.entity((StreamingOutput) output -> {
          // Closing happens here, after the copy ends, because the body is written only when the
          // container drains the StreamingOutput.
          try (CloseableHttpResponse resp = response) {
            IOUtils.copy(entity.getContent(), output);
          }
        });
      }
      else {
        // Nothing will be streamed, so the upstream response is released right away.
        IOUtils.closeQuietly(response);
      }
      return respBuilder.build();
    }
    catch (Exception e) {
      // Releases the upstream response before propagating, because no streaming callback will
      // close it.
      IOUtils.closeQuietly(response);
      throw e;
    }
  }

  @GET
  @Path("config")
  @Produces("application/json")
  public UserTelemetryService.UserConfig getConfig() {
    return userTelemetryService.getUserConfig();
  }
}
