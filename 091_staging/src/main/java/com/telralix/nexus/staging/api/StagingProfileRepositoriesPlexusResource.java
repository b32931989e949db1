/*
 * Serves a read-only REST listing of the repositories of one staging profile, chosen by the
 * profileIdKey path segment. It reads the profile through the manager. It emits its staging
 * repositories as "open" and its staged repositories as "closed", skipping staged ones with a
 * promotion running. Grouped repositories are not included. The lists are iterated directly,
 * without filterStageRepositories. Failures while converting a single repository are logged and
 * skipped. An AccessDeniedException from reading the profile becomes a 403 error response.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.api.dto.StagingProfileRepositoriesListResponseDTO;
import com.telralix.nexus.staging.api.dto.StagingProfileRepositoryDTO;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "StagingProfileRepositoriesPlexusResource" )
@Path( "/staging/profile_repositories/{profileIdKey}" )
@Produces( { APPLICATION_XML, APPLICATION_JSON } )
@Consumes( { APPLICATION_XML, APPLICATION_JSON } )
public class StagingProfileRepositoriesPlexusResource
    extends AbstractStagingProfilePlexusResource
{
    public StagingProfileRepositoriesPlexusResource()
    {
        // Marks the resource as not modifiable; only a GET handler is defined.
        this.setModifiable( false );
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The trailing wildcard lets one protection entry cover every profile id under this path.
        return new PathProtectionDescriptor( "/staging/profile_repositories/*",
                                             "authcBasic,perms[nexus:stagingprofilerepos]");
    }

    @Override
    public String getResourceUri()
    {
        // The braces make profileIdKey a template variable filled from the request path, which
        // getProfileId reads back.
        return "/staging/profile_repositories/{profileIdKey}";
    }

    /**
     * Get a list of the open and closed repositories of one staging profile.
     */
    @GET
    @ResourceMethodSignature( pathParams = @PathParam( value = "profileIdKey" ), output = StagingProfileRepositoriesListResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws StagingResourceException
    {
        StagingProfileRepositoriesListResponseDTO result = new StagingProfileRepositoriesListResponseDTO();

        try
        {
            // Any exception from readProfile other than AccessDeniedException is not caught here
            // and propagates out of the method.
            CProfile profile = getManager().readProfile( getProfileId( request ) );
            // open staging repos
            for( CStageRepository repo: profile.getStagingRepositories() )
            {
                try
                {
                    // The GROUP flag is true only for a mode exactly equal to "GROUP"; a null mode
                    // yields false.
                    StagingProfileRepositoryDTO dto =
                        nexusToRestModel( request, profile, repo, "open", "GROUP".equals( profile.getMode() ) );
                    result.addData( dto );
                }
                catch ( Throwable t )
                {
                    // Because Throwable is caught, any failure while building this entry, not only
                    // an unknown repository id, drops that entry and processing moves on to the
                    // next one.
                    getLogger().debug( "Profile contains invalid staging repository id " + repo.getId() + " skipping." );
                }
            }
            // closed staged repos
            for( CStageRepository repo: profile.getStagedRepositories() )
            {
                // Only staged repositories are checked for a running promotion; open staging
                // repositories are always converted.
                if ( getManager().isPromotionExecuting( repo.getId() ) )
                {
                    continue;
                }
                try
                {
                    StagingProfileRepositoryDTO dto =
                        nexusToRestModel( request, profile, repo, "closed", "GROUP".equals( profile.getMode() ) );
                    result.addData( dto );
                }
                catch ( Throwable t )
                {
                    getLogger().debug( "Profile contains invalid staging repository id " + repo.getId() + " skipping." );
                }
            }
        }
        catch ( AccessDeniedException e )
        {
            // The failure is logged with its stack trace before being turned into a client-facing
            // error.
            getLogger().error( e.getMessage(), e );
            // The cause's message becomes the single error entry, and the status sent back is 403
            // Forbidden.
            throw StagingResourceException.withCause( Status.CLIENT_ERROR_FORBIDDEN, e );
        }

        return result;
    }

}
