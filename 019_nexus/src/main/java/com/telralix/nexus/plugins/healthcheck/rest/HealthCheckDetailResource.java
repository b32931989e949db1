/*
 * Serves files from the health-check "details" directory through the inherited web-content
 * support. The GET handler passes its own URI template, the repository id and the remaining path
 * to doGet. The preGet hook blocks anonymous users. getBaseDirectory picks the directory the path
 * is resolved in.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.sisu.siesta.common.Resource;

@Named
@Singleton
@Path(HealthCheckDetailResource.URI)
public class HealthCheckDetailResource
        extends AbstractHealthCheckWebContentResource
        implements Resource
{
  /**
   * The {path:.*} pattern lets the path span slashes, e.g.
   * ".../healthCheckDetail/central/a/b/details.html" gives repositoryId "central" and path
   * "a/b/details.html".
   */
  public static final String URI = "/healthcheck/healthCheckDetail/{repositoryId}/{path:.*}";

  private final SecurityService security;

  @Inject
  public HealthCheckDetailResource(final WebServerManager webServerManager,
                                   final SecurityService security)
  {
    super(webServerManager);
    this.security = security;
  }

  @Override
  protected boolean preGet(final HttpServletRequest request) {
    security.blockAnonymousUser(request);
    // Its only step is the anonymous check; the result is always true.
    return true;
  }

  @Override
  @GET
  @RequiresPermissions("nexus:healthcheckdetail:read")
  public Response loadContent(@PathParam("repositoryId") final String repositoryId,
                              @PathParam("path") final String path,
                              @Context final HttpServletRequest request,
                              @Context final HttpServletResponse response) {

    // The URI template is passed along with the values captured from it.
    return super.doGet(URI, repositoryId, path, request, response);
  }

  @Override
  protected String getBaseDirectory() {
    // Relative directory, with no leading slash, that requested paths are looked up in.
    return "details";
  }
}
