/*
 * Serves the list of IQ Server applications as selectable id/name entries for the UI. Each request
 * builds a fresh REST client from the connector's current configuration and maps each application
 * summary to an entry. Every failure, including an unconfigured server, is logged and answered
 * with an empty list rather than an error status.
 */
package com.telralix.nexus.clm.rest;

import com.telralix.clm.dto.model.application.ApplicationSummary;
import com.telralix.clm.dto.model.application.ApplicationSummaryList;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.ClmConnector;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.capabilities.model.SelectableEntryXO;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.Resource;
import org.sonatype.sisu.siesta.common.error.ObjectNotFoundException;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;

@Named
@Singleton
@Path("/clm/applications")
public class ClmApplicationsResource
    extends ComponentSupport
    implements Resource
{
  private final ClmConnector clmConnector;

  @Inject
  public ClmApplicationsResource(ClmConnector clmConnector) {
    this.clmConnector = checkNotNull(clmConnector);
  }

  @GET
  @Produces({"application/json", "application/xml"})
  public List<SelectableEntryXO> get() {
    // Any exception, including the not-configured ObjectNotFoundException below, is swallowed
    // here. The stack trace is passed to the logger only when debug logging is on.
    try {
      return getApplications();
    }
    catch(Exception e) {
      log.warn("Could not load IQ Applications due to {}/{}", e.getClass().getName(), e.getMessage(),
          log.isDebugEnabled() ? e : null);
      return newArrayList();
    }
  }

  @RequiresPermissions("nexus:settings:read")
  List<SelectableEntryXO> getApplications() throws IOException {
    // Checked before a client is built, because the REST configuration comes from the connector.
    if (!clmConnector.isConfigured()) {
      throw new ObjectNotFoundException("IQ Server has not been configured");
    }

    List<SelectableEntryXO> entries = newArrayList();
    RestClient.Base client = new RestClientFactory().forConfiguration(clmConnector.getRestConfiguration());

    ApplicationSummaryList applications = client.getApplicationsForApplicationEvaluation();
    for (ApplicationSummary summary : applications.getApplicationSummaries()) {
      // The id is the application's public id, and the label shows both name and id, for example
      // name "Web Store" with public id "store" becomes "Web Store (store)".
      entries.add(new SelectableEntryXO()
          .withId(summary.getPublicId())
          .withName(summary.getName() + " (" + summary.getPublicId() + ")")
      );
    }

    return entries;
  }
}
