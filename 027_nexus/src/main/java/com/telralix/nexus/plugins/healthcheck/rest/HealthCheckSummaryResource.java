/*
 * Serves files from the "summary" directory of a repository's health check report over GET. A
 * caller needs authentication and the healthchecksummary read permission. All the work is
 * delegated to doGet, which receives the URI template string for building redirects.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.internal.HealthCheckSecurityContributor;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.rest.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Path(HealthCheckSummaryResource.URI)
public class HealthCheckSummaryResource
    extends AbstractHealthCheckWebContentResource
    implements Resource
{

  /**
   * The path variable's ".*" regex spans slashes. For example,
   * "/healthcheck/healthCheckSummary/central/current/index.html" gives repositoryName "central"
   * and path "current/index.html", and that path triggers a redirect.
   */
  public static final String URI = "/healthcheck/healthCheckSummary/{repositoryName}/{path:.*}";

  @Autowired
  public HealthCheckSummaryResource(final WebServerManager webServerManager) {
    super(webServerManager);
  }

  @GET
  @RequiresAuthentication
  @RequiresPermissions("nexus:" + HealthCheckSecurityContributor.HEALTHCHECKSUMMARY_DOMAIN + ":read")
  public Response loadContent(@PathParam("repositoryName") final String repositoryName,
                              @PathParam("path") final String path,
                              @Context final HttpServletRequest request,
                              @Context final HttpServletResponse response)
  {
    return doGet(URI, repositoryName, path, request, response);
  }

  @Override
  protected String getBaseDirectory() {
    // With this value, doGet looks for a non-redirected path such as "x/report.html" at
    // "summary/report.html".
    return "summary";
  }
}
