/*
 * Reports a repository's IQ policy evaluation summary for the firewall UI. A request passes a
 * fixed series of checks before any IQ call: the repository must have a firewall audit capability,
 * that capability must be active, an IQ configuration must exist, and no audit may be running.
 * Each failing check maps to its own HTTP outcome. The summary is then fetched through the
 * repository's REST client, copied into NexusRepositoryPolicyEvaluationSummary, and given a report
 * URL based on the configured server and the repository's last recorded error.
 */
package com.telralix.nexus.clm.rest;

import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.internal.FirewallTaskManager;
import com.telralix.nexus.clm.internal.IQErrorManager;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityDescriptor;

import java.io.IOException;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.Resource;
import org.sonatype.sisu.siesta.common.error.BadRequestException;
import org.sonatype.sisu.siesta.common.error.ObjectNotFoundException;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;

@Named
@Singleton
@Path("/clm/firewall")
public class FirewallResource
    extends ComponentSupport
    implements Resource
{
  private final RestClientProvider restClientProvider;

  private final CapabilityRegistry capabilityRegistry;

  private final ClmConnector clmConnector;

  private final FirewallTaskManager firewallTaskManager;

  private final IQErrorManager iqErrorManager;

  @Inject
  public FirewallResource(final RestClientProvider restClientProvider,
                          final CapabilityRegistry capabilityRegistry,
                          final ClmConnector clmConnector,
                          final FirewallTaskManager firewallTaskManager,
                          final IQErrorManager iqErrorManager)
  {
    this.restClientProvider = restClientProvider;
    this.capabilityRegistry = capabilityRegistry;
    this.clmConnector = clmConnector;
    this.firewallTaskManager = firewallTaskManager;
    this.iqErrorManager = iqErrorManager;
  }

  @GET
  @Path("summary/{repositoryId}")
  @Produces({"application/json", "application/xml"})
  @RequiresPermissions("nexus:repositories:read")
  public NexusRepositoryPolicyEvaluationSummary getSummary(@PathParam("repositoryId") String repositoryId) {
    // A repository with no firewall capability returns null, which is an empty response rather
    // than an error status.
    CapabilityReference capabilityReference = getCapabilityReference(repositoryId);
    if (capabilityReference == null) {
      log.debug("Repository {} not configured for firewall.", repositoryId);
      return null;
    }
    // An inactive capability yields 409 with the capability's own state description as the
    // message.
    if (!capabilityReference.context().isActive()) {
      String message = capabilityReference.context().stateDescription();
      throw new WebApplicationMessageException(Response.Status.CONFLICT, message);
    }
    if (clmConnector.getConfiguration() == null) {
      throw new BadRequestException("Connection to IQ Server not configured.");
    }
    // While an audit runs, a recorded error turns the reply into 404 with "Audit in progress: "
    // plus the error. Without one the reply is 409, so clients can tell a failing audit from one
    // that is simply busy.
    if (firewallTaskManager.isAuditRunning(repositoryId)) {
      String error = iqErrorManager.getErrorMessage(repositoryId);
      if (error != null) {
        throw new ObjectNotFoundException("Audit in progress: " + error);
      }
      throw new WebApplicationMessageException(Response.Status.CONFLICT, "Audit in progress");
    }
    try {
      NexusRepositoryPolicyEvaluationSummary summary = new NexusRepositoryPolicyEvaluationSummary(
          restClientProvider.getRepositoryClient(repositoryId).getPolicyEvaluationSummary());
      // The report URL is resolved against the configured server URL, so the link follows whatever
      // IQ address is currently set.
      summary.setReportUrl(summary.resolveReportUrl(clmConnector.getConfiguration().getUrl().toString()));
      summary.setErrorMessage(iqErrorManager.getErrorMessage(repositoryId));
      return summary;
    }
    catch (IOException e) {
      // Communication failures are reported as 404 with the cause kept.
      throw new ObjectNotFoundException("Could not retrieve summary information: " + e.getMessage(), e);
    }
  }

  /**
   * Finds the firewall audit capability whose "repository" property equals the id. If several
   * match, the first from the registry's iteration is used; if none match, the result is null.
   */
  private CapabilityReference getCapabilityReference(String repositoryId) {
    Collection<? extends CapabilityReference> capabilities = capabilityRegistry
        .get(CapabilityReferenceFilterBuilder.capabilities()
            .withType(FirewallAuditCapabilityDescriptor.TYPE)
            .withProperty("repository", repositoryId));
    if (capabilities.isEmpty()) {
      return null;
    }
    return capabilities.iterator().next();
  }
}
