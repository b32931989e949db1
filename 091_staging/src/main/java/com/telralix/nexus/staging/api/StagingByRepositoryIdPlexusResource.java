/*
 * Serves deployment into one staging repository chosen by the id in the request path. For each
 * request, the repository id is read from the path attributes, and the staging manager finds the
 * profile owning that repository. The repository is then looked up within that profile and used as
 * the resource store. Profile selection errors become 400 responses.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.ProfileSelectionException;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.data.Request;
import org.restlet.data.Status;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.rest.AbstractResourceStoreContentPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * PlexusResource for deployment into a staging repository addressed by its id.
 */
@Component(role = PlexusResource.class, hint = "StagingByRepositoryIdPlexusResource")
@Path("/staging/deployByRepositoryId/{repositoryId}")
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class StagingByRepositoryIdPlexusResource
    extends AbstractResourceStoreContentPlexusResource
    implements PlexusResource
{

    public static final String REPOSITORY_ID_KEY = "repositoryId";

    @Requirement
    private StagingManager stagingManager;

    public String getResourceUri() {
        return "/staging/deployByRepositoryId/{repositoryId}";
    }

    public PathProtectionDescriptor getResourceProtection() {
        return new PathProtectionDescriptor("/staging/deployByRepositoryId/**",
                "contentAuthcBasic,perms[nexus:stagingdeploy]");
    }

    public Object getPayloadInstance() {
        return null;
    }

    @Override
    protected ResourceStoreRequest getResourceStoreRequest(final Request request) {
        ResourceStoreRequest rsr = super.getResourceStoreRequest(request);
        // Every store request built by the superclass is marked with request.authorized set to
        // TRUE before it is returned; the resource itself sits behind the stagingdeploy protection
        // above.
        rsr.getRequestContext().put("request.authorized", Boolean.TRUE);
        return rsr;
    }

    protected ResourceStore getResourceStore(Request request)
            throws NoSuchResourceStoreException, StagingResourceException
    {
        try {
            // Filled from the {repositoryId} template variable. The profile is resolved first
            // because getRepositoryById takes both the profile and the id.
            String repositoryId = (String) request.getAttributes().get(REPOSITORY_ID_KEY);

            CProfile profile = stagingManager.getProfileForStagingRepository(repositoryId);

            return stagingManager.getRepositoryById(profile, repositoryId);
        }
        catch (ProfileSelectionException e) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(e.getMessage(), e);
            }
            // Only ProfileSelectionException is translated here, into a 400 carrying its message;
            // other exceptions propagate unchanged.
            throw StagingResourceException.withCauseAndMessage(
                    Status.CLIENT_ERROR_BAD_REQUEST, e,
                    e.getMessage()
            );
        }
    }
}
