/*
 * Proxies GET requests under this resource's path to the configured CLM server and returns the
 * remote body with its content type. doGet checks licence, login, connector state and the path
 * whitelist in that order. A failing check either renders error.html (for paths ending in .html)
 * or throws a WebApplicationException with a plain-text message. An HttpResponseException keeps
 * its status code, and other I/O errors become 500.
 */
package com.telralix.nexus.clm.rest;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import com.telralix.nexus.plugins.healthcheck.service.impl.HealthCheckResourceService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpResponseException;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.Resource;

@Named
@Singleton
@Path(ClmHealthCheckResource.URI)
public class ClmHealthCheckResource
    extends ComponentSupport
    implements Resource
{

  /**
   * Root path; doGet takes every subpath, so a request to URI + "/rest/rm/x" gives contentPath
   * "rest/rm/x".
   */
  public static final String URI = "/healthcheck/clm";

  public static final String CLM_NOT_CONFIGURED = "IQ Server has not been configured";

  public static final String INVALID_RESOURCE = "The requested path is not available.";

  public static final String LICENSE_REQUIRED = "IQ Server license is required";

  private final ClmConnector clmConnector;

  private final SecurityService security;

  private final LicenseService license;

  private final HealthCheckResourceService healthCheckResourceService;

  /**
   * Whole-path patterns that isValidClmResource tries after the prefix checks; the static block
   * fills them once.
   */
  private static final List<Pattern> VALID_RESOURCES = new ArrayList<>(3);

  // set up acceptable resource path patterns
  static {
    VALID_RESOURCES.add(Pattern.compile("^rest/application/services/names$"));
    VALID_RESOURCES.add(Pattern.compile("^rest/integration/applications$"));
    VALID_RESOURCES.add(Pattern.compile("^rest/rm/.+$"));
  }

  @Inject
  public ClmHealthCheckResource(final SecurityService security,
                                final LicenseService license,
                                final ClmConnector clmConnector,
                                final HealthCheckResourceService healthCheckResourceService)
  {
    this.security = security;
    this.license = license;
    this.clmConnector = clmConnector;
    this.healthCheckResourceService = healthCheckResourceService;
  }

  @GET
  @Path("/{path:.*}")
  @RequiresPermissions("nexus:healthcheckalerts:read")
  public Response doGet(@Context final HttpServletRequest request, @PathParam("path") final String contentPath) {
    try {
      // Order matters: the licence check comes first, so an unlicensed anonymous caller gets the
      // licence message; a null status here and in the configuration check means non-.html paths
      // get a 500.
      if (!license.isCLM()) {
        return getErrorContent(LICENSE_REQUIRED, contentPath, null);
      }
      else if (security.isAnonymousUser(request)) {
        return getErrorContent("Must be logged in to Nexus to view this content", contentPath,
            Response.Status.FORBIDDEN);
      }
      else if (!clmConnector.isActive() || !clmConnector.isConfigured()) {
        // Reached when either isActive or isConfigured is false.
        return getErrorContent(CLM_NOT_CONFIGURED, contentPath, null);
      }
      else if (!isValidClmResource(contentPath)) {
        log.error("Request for invalid IQ Server resource {}", contentPath);
        return getErrorContent(INVALID_RESOURCE, contentPath, Response.Status.BAD_REQUEST);
      }
      else {
        // Query parameters are forwarded as the servlet's name-to-values map.
        return doGetClm(contentPath, request.getParameterMap());
      }
    }
    catch (HttpResponseException e) {
      // HttpResponseException must be caught before IOException because it is a subclass; its
      // status, e.g. a 404 from the server, is passed through to the caller.
      logHttpResponseException(e, contentPath);
      throw handleException(e.getStatusCode(), e.getMessage());
    }
    catch (IOException e) {
      log.error("An error occurred retrieving " + contentPath, e);
      throw handleException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage());
    }
  }

  /**
   * Builds a new REST client from the connector's current configuration on every request;
   * IOExceptions, including HTTP errors, propagate to doGet.
   */
  private Response doGetClm(final String path, final Map<String, String[]> params) throws IOException {
    try {
      com.telralix.clm.dto.model.Resource resource = new RestClientFactory()
          .forConfiguration(clmConnector.getRestConfiguration())
          .getResource(path, params);
      return Response.ok(resource.getData(), resource.getContentType()).build();
    }
    catch (URISyntaxException e) {
      throw handleException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage());
    }
  }

  /**
   * For ".html" paths, returns the rendered error.html with the message as errorText and ignores
   * status; otherwise never returns normally and throws with the given status, or 500 when status
   * is null.
   */
  private Response getErrorContent(String message, String contentPath, Response.Status status) throws IOException {
    if (contentPath.endsWith(".html")) {
      Map<String, Object> model = new HashMap<>();
      model.put("errorText", message);
      return healthCheckResourceService.process("error.html", model);
    }
    else {
      if (status == null) {
        throw handleException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), message);
      }
      else {
        throw handleException(status.getStatusCode(), message);
      }
    }
  }

  /**
   * Builds the exception but does not throw it; each caller throws the returned value.
   */
  private WebApplicationException handleException(int statusCode, String message) {
    // A blank or null message is replaced: status 502 with empty text gives "Error status 502".
    return new WebApplicationException(
        Response.status(statusCode)
            .entity(StringUtils.defaultIfBlank(message, "Error status " + statusCode))
            .type("text/plain")
            .build()
    );
  }

  private void logHttpResponseException(final HttpResponseException e, final String contentPath) {
    if (e.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() ||
        e.getStatusCode() == Response.Status.FORBIDDEN.getStatusCode() ||
        e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode())
    {
      // 401, 403 and 404 are not treated as errors; they are only recorded at info level
      log.info("Problem accessing {} ({})", contentPath, e.getStatusCode());
    }
    else {
      // Any other status is logged at error level with the exception passed last, which SLF4J
      // records as the stack trace.
      log.error("Problem accessing {} ({})", contentPath, e.getStatusCode(), e);
    }
  }

  @VisibleForTesting
  static boolean isValidClmResource(final String path) {
    // Checked first so that a whitelisted prefix cannot carry "../": "assets/../rest/x" is
    // rejected, while "assets/app.js" passes at the next check.
    if (path.contains("../")) {
      return false;
    }
    else if (path.startsWith("assets/") || path.startsWith("policy-assets/")) {
      return true;
    }

    // Example: "rest/rm/policy" matches the third pattern, while "rest/integration/applications/1"
    // matches none and returns false, as does "rest/rm/" because .+ needs at least one character.
    for (Pattern pattern : VALID_RESOURCES) {
      if (pattern.matcher(path).matches()) {
        return true;
      }
    }
    return false;
  }
}
