/*
 * REST endpoint that takes a list of component details by PUT, fetches extra data for it from the
 * insight service and returns the converted list. The request handler rejects anonymous users and
 * then hands the list to the inherited doPut. This class supplies the two hooks that doPut works
 * with: getResponse makes the remote call, and convertResponse turns its result back into a list.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.sisu.siesta.common.Resource;

@Named
@Singleton
@Path(GAVDetailsProResource.URI)
public class GAVDetailsProResource
    extends AbstractSearchExtrasResource<GAVDetailListDTO>
    implements Resource
{
  /**
   * Path of this resource under the REST root.
   */
  public static final String URI = "/healthcheck/gavDetailsPro";

  private final InsightService insight;

  private final SecurityService security;

  @Inject
  public GAVDetailsProResource(final InsightService insight,
                               final SecurityService security,
                               final ConfigService config,
                               final RepositoryRegistry repoRegistry)
  {
    // Config and the repository registry are only passed to the superclass; this class never uses
    // them itself.
    super(config, repoRegistry);
    this.insight = insight;
    this.security = security;
  }

  @PUT
  @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @RequiresPermissions("nexus:healthcheckalerts:update")
  public GAVDetailListDTO populateRhcData(@Context final HttpServletRequest request, final GAVDetailListDTO gavList) {
    // The anonymous check runs before doPut, so it comes before any remote request, on top of the
    // permission the annotation requires.
    security.blockAnonymousUser(request);
    return doPut(gavList);
  }

  @Override
  protected HttpResult getResponse(final GAVDetailListDTO requestData) throws IOException {
    // The incoming list is sent as is, with the flag fixed to true for every request from this
    // resource.
    return insight.getGAVExtras(requestData, true);
  }

  @Override
  protected GAVDetailListDTO convertResponse(final HttpResult result) throws IOException {
    // Parsing is left to the insight service, which reads the same result object that getResponse
    // returned.
    return insight.convertGAVExtras(result);
  }
}
