/*
 * Exposes bulk closing over REST: a POST to /staging/bulk/close passes the DTO's staged repository
 * ids and description to the staging manager's closeStaging. The class extends
 * AbstractBulkActionPlexusResource and overrides its doPost and getAction hooks.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.ProfileMatchNotFoundException;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingRuleFailedException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingActionDTO;
import com.telralix.nexus.staging.api.dto.StagingActionRequestDTO;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.data.Request;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component(role = PlexusResource.class, hint = "StagingBulkClosePlexusResource")
@Path(StagingBulkClosePlexusResource.RESOURCE_URI)
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class StagingBulkClosePlexusResource
    extends AbstractBulkActionPlexusResource
{

  public static final String RESOURCE_URI = "/staging/bulk/close";

  public PathProtectionDescriptor getResourceProtection() {
    // Requires basic authentication and the nexus:stagingfinish permission, so close is guarded by
    // the finish permission rather than one named after close.
    return new PathProtectionDescriptor(RESOURCE_URI, "authcBasic,perms[nexus:stagingfinish]");
  }

// Returns the same constant used in @Path and in the protection descriptor, which keeps the route
// and its security rule in step.
public String getResourceUri() {
      return RESOURCE_URI;
  }

  @Override
    @POST
    @ResourceMethodSignature(
        input = StagingActionRequestDTO.class
    )
    protected void doPost(final Request request,
                          final StagingActionDTO dto)
                              throws AccessDeniedException, ProfileMatchNotFoundException, StagingWorkflowException,
                              StagingConfigurationException, IOException, LicensingException, StagingRuleFailedException
    {
      // All ids go to the manager in one call with a single shared description; a rule failure
      // comes back as the declared StagingRuleFailedException.
      getManager().closeStaging(dto.getStagedRepositoryIds(), dto.getDescription());
    }

  @Override
  protected String getAction() {
    // The operation name this class supplies through the getAction override.
    return "CLOSE";
  }
}
