/*
 * Answers which staging profile would be picked for a deploy of a given artifact, without
 * deploying anything. It reads type, group, artifact, version and mode from the query string and
 * rejects the first missing required one. Mode defaults to DEPLOY. Group, artifact and version
 * form a coordinate, which the GAV calculator registered under the type hint turns into a
 * repository path. That path, wrapped as a deploy request, goes to the profile selector. The
 * single chosen profile is returned inside a list response, and lookup, selection and
 * configuration failures map to 400 or 500.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.ProfileSelectionException;
import com.telralix.nexus.staging.ProfileSelector;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.api.dto.StagingProfileListResponseDTO;
import com.telralix.nexus.staging.persist.model.CProfile;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.util.StringUtils;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "StagingProfileEvaluationPlexusResource" )
@Path( "/staging/profile_evaluate" )
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class StagingProfileEvaluationPlexusResource
    extends AbstractStagingProfilePlexusResource
{
    @Requirement
    private PlexusContainer container;

    @Requirement
    private ProfileSelector profileSelector;

    public StagingProfileEvaluationPlexusResource()
    {
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Protection covers exactly this URI, with no wildcard, since the endpoint has no path
        // variables.
        return new PathProtectionDescriptor( this.getResourceUri(), "authcBasic,perms[nexus:stagingprofiles]" );
    }

    @Override
    public String getResourceUri()
    {
        return "/staging/profile_evaluate";
    }

    @Override
    @GET
    @ResourceMethodSignature(
            queryParams = {@QueryParam( "t" ), @QueryParam( "g" ), @QueryParam( "a" ), @QueryParam( "v" ), @QueryParam( "m" )},
            output = StagingProfileListResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws StagingResourceException
    {

        try
        {
            // Get the Query Params
            Form form = request.getResourceRef().getQueryAsForm();
            // If a parameter is repeated, only its first value is used.
            String type = form.getFirstValue( "t" );
            String groupId = form.getFirstValue("g");
            String artifactId = form.getFirstValue("a");
            String version = form.getFirstValue("v");
            String mode = form.getFirstValue("m");

            // isEmpty treats both null and "" as missing; checks run in the order type, group,
            // artifact, version, so only the first missing one is reported.
            if ( StringUtils.isEmpty( type ) )
            {
                throw StagingResourceException
                    .withMessage( Status.CLIENT_ERROR_BAD_REQUEST, "Repository Type is required" );
            }

            if ( StringUtils.isEmpty( groupId ) )
            {
                throw StagingResourceException
                    .withMessage( Status.CLIENT_ERROR_BAD_REQUEST, "Group ID is required" );
            }

            if ( StringUtils.isEmpty( artifactId ) )
            {
                throw StagingResourceException
                    .withMessage( Status.CLIENT_ERROR_BAD_REQUEST, "Artifact ID is required" );
            }

            if ( StringUtils.isEmpty( version ) )
            {
                throw StagingResourceException
                    .withMessage( Status.CLIENT_ERROR_BAD_REQUEST, "Version is required" );
            }

            // An absent or empty mode falls back to DEPLOY.
            if ( StringUtils.isEmpty( mode ))
            {
                mode = AcceptMode.DEPLOY.name();
            }

            // Only group, artifact and version are set; the remaining constructor arguments are
            // left null or false.
            Gav gav = new Gav( groupId, artifactId, version, null,null,null,null,null,false,null,false,null);

            // Get the proper Gav Calculator
            GavCalculator gavCalc = container.lookup(GavCalculator.class, type);
            String path = gavCalc.gavToPath(gav);
            // The mode is parsed after the calculator lookup, so a request with both a bad type
            // and a bad mode is reported as an invalid type.
            AcceptMode acceptMode;
            try
            {
                // valueOf is exact and case-sensitive: "DEPLOY" parses, but "deploy" throws and
                // becomes a 400 with "Invalid Mode".
                acceptMode = AcceptMode.valueOf( mode );
            }
            catch ( IllegalArgumentException e )
            {
                throw StagingResourceException.withCauseAndMessage( Status.CLIENT_ERROR_BAD_REQUEST, e, "Invalid Mode" );
            }
            RestDeployRequest deployRequest = RestDeployRequest.createFrom(type, path, request, acceptMode);

            // The selector may fail with ProfileSelectionException when nothing matches, which
            // becomes a 400 below.
            CProfile profile = this.profileSelector.getProfile(deployRequest);

            StagingProfileListResponseDTO result = new StagingProfileListResponseDTO();

            // The list response always holds exactly one profile on success.
            result.addStagingProfile(this.nexusToRestModel(profile, request));

            return result;

        }
        catch ( ComponentLookupException e )
        {
            // The type passed as a query param was invalid
            getLogger().error( "Invalid Repository Type", e );
            throw StagingResourceException.withCauseAndMessage( Status.CLIENT_ERROR_BAD_REQUEST, e, "Invalid Repository Type" );
        }
        catch ( ProfileSelectionException e )
        {
            // no profiles found
            getLogger().debug( "Unable to select profile", e );
            // This is logged only at debug level because a non-matching artifact is a client-side
            // outcome.
            throw StagingResourceException.withCauseAndMessage( Status.CLIENT_ERROR_BAD_REQUEST, e, "Unable to find matching profile" );
        }
        catch ( StagingConfigurationException e )
        {
            // unable to select profile
            getLogger().error( "Unable to select profile", e );
            // Configuration problems are server faults and return 500.
            throw StagingResourceException.withCause( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( IOException e )
        {
            // Error loading a config file
            getLogger().error( "Unable to select profile", e );
            throw StagingResourceException.withCause( Status.SERVER_ERROR_INTERNAL, e );
        }
    }

}
