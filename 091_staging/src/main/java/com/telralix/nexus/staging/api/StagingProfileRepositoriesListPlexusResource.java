/*
 * Serves a read-only REST listing of repositories across every staging profile the staging manager
 * returns. For each profile it walks three lists in a fixed order (staging repositories tagged
 * "open", staged ones tagged "closed", grouped ones tagged "promoted"), converts each entry with
 * nexusToRestModel and appends it to one response DTO. Each list passes through the manager's
 * filterStageRepositories first. Staged and grouped entries with a promotion running are left out.
 * A repository whose id cannot be resolved is logged at debug level and skipped, so one bad entry
 * does not fail the whole listing.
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
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "StagingProfileRepositoriesListPlexusResource" )
@Path( "/staging/profile_repositories" )
@Produces( { APPLICATION_XML, APPLICATION_JSON } )
@Consumes( { APPLICATION_XML, APPLICATION_JSON } )
public class StagingProfileRepositoriesListPlexusResource
    extends AbstractStagingProfilePlexusResource
{

    public StagingProfileRepositoriesListPlexusResource()
    {
        // Marks the resource as not modifiable; the class defines only a GET handler.
        this.setModifiable( false );
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The protected path pattern matches the URI below exactly, so it covers only this list
        // resource and not the per-profile resource beneath it.
        return new PathProtectionDescriptor( "/staging/profile_repositories", "authcBasic,perms[nexus:stagingprofilerepos]" );
    }

    @Override
    public String getResourceUri()
    {
        // Must stay equal to the @Path value so routing and the protection descriptor refer to the
        // same URI.
        return "/staging/profile_repositories";
    }

    /**
     * Get a list of all repositories that are part of all staging profiles.
     */
    @GET
    @ResourceMethodSignature( output = StagingProfileRepositoriesListResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws StagingResourceException
    {
        // One response object collects entries from all profiles in turn; with no profiles it is
        // returned with no data added.
        StagingProfileRepositoriesListResponseDTO result = new StagingProfileRepositoriesListResponseDTO();

        for ( CProfile liveProfile : getManager().listProfiles() )
        {
            // Each profile's lists are read from the result of clone() rather than from the listed
            // profile object itself.
            CProfile profile = liveProfile.clone();

            // include all open staging repositories
            for( CStageRepository repo: getManager().filterStageRepositories( profile.getStagingRepositories() ) )
            {
                try
                {
                    // The last argument is true only when the profile mode is exactly "GROUP";
                    // because the literal is the receiver of equals, a null mode gives false
                    // instead of throwing.
                    StagingProfileRepositoryDTO dto =
                        nexusToRestModel( request, profile, repo, "open", "GROUP".equals( profile.getMode() ) );
                    result.addData( dto );
                }
                catch ( NoSuchRepositoryException t )
                {
                    // The guard skips building the message string when debug output is off; the
                    // skipped repository simply does not appear in the result.
                    if ( getLogger().isDebugEnabled() )
                    {
                        getLogger().debug(
                            "Profile contains invalid staging repository id " + repo.getId() + " skipping" );
                    }
                }
            }

            // include all closed staged repositories
            for( CStageRepository repo: getManager().filterStageRepositories( profile.getStagedRepositories() ) )
            {
                // A staged repository with a promotion currently executing is left out, so it does
                // not show as "closed" while it is being moved.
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
                catch ( NoSuchRepositoryException t )
                {
                    if ( getLogger().isDebugEnabled() )
                    {
                        getLogger().debug(
                            "Profile contains invalid staged repository id " + repo.getId() + " skipping." );
                    }
                }
            }
            
            // include all promoted staging repositories
            for( CStageRepository repo: getManager().filterStageRepositories( profile.getGroupedRepositories() ))
            {
                // The same promotion check applies to grouped repositories, so a repository in
                // mid-promotion is not listed as "promoted" either.
                if( getManager().isPromotionExecuting( repo.getId() ))
                {
                    continue;
                }
                
                try
                {
                    StagingProfileRepositoryDTO dto =
                        nexusToRestModel( request, profile, repo, "promoted", "GROUP".equals( profile.getMode() ) );
                    result.addData( dto );
                }
                catch ( NoSuchRepositoryException t )
                {
                    if ( getLogger().isDebugEnabled() )
                    {
                        getLogger().debug(
                            "Profile contains invalid staging repository id " + repo.getId() + " skipping." );
                    }
                }
            }
        }

        // Entries appear grouped by profile, and within a profile in the order open, closed,
        // promoted.
        return result;
    }

}
