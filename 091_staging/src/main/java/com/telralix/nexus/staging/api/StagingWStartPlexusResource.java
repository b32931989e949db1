/*
 * Handles a POST that opens a new staging repository under a staging profile and returns the new
 * repository's id. The license is checked first. The description is then read from the payload,
 * and query parameters prefixed "tag_" are collected as user properties. The profile is loaded, a
 * deploy request is built from it, and the manager is asked to start staging. Errors from the
 * steps inside the try block are turned into HTTP statuses: workflow errors give 400,
 * configuration and IO errors give 500, access denial gives 403 and licensing errors give 402.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingPromoteDTO;
import com.telralix.nexus.staging.api.dto.StagingPromoteRequestDTO;
import com.telralix.nexus.staging.api.dto.StagingPromoteResponseDTO;
import com.telralix.nexus.staging.persist.model.CProfile;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * A REST resource for starting a staging job.
 */
@Component( role = PlexusResource.class, hint = "StagingWStartPlexusResource" )
@Path( "/staging/profiles/{profileIdKey}/start" )
@Produces( { "application/xml", "application/json" } )
@Consumes( { "application/xml", "application/json" } )
public class StagingWStartPlexusResource
    extends AbstractStagingProfilePlexusResource
{
    public StagingWStartPlexusResource()
    {
        // Flags the resource as accepting writes but not reads, which matches the single POST
        // handler below.
        setModifiable( true );
        setReadable( false );
    }

    @Override
    public Object getPayloadInstance()
    {
        // The framework unmarshals the request body into this type, and post casts the payload to
        // it, so the two must stay in step.
        return new StagingPromoteRequestDTO();
    }

    public PathProtectionDescriptor getResourceProtection()
    {
        // The wildcard stands in for any profile key. Callers must pass basic authentication and
        // hold the nexus:stagingstart permission.
        return new PathProtectionDescriptor( "/staging/profiles/*/start", "authcBasic,perms[nexus:stagingstart]" );
    }

    public String getResourceUri()
    {
        // Keep this template identical to the @Path value on the class, since the profile id is
        // read from the profileIdKey segment.
        return "/staging/profiles/{profileIdKey}/start";
    }

    /**
     * Starts staging for a profile with an explicit description and creates a new staging repository.
     *
     * @param context The plexus rest context.
     * @param request The restlet request.
     * @param response The restlet response.
     * @param payload The incoming payload (here, {@link StagingPromoteRequestDTO}).
     * @return a {@link StagingPromoteResponseDTO} holding the id of the created staging repository.
     * @throws StagingResourceException if the staging repository could not be created.
     */
    @POST
    @ResourceMethodSignature( pathParams = @PathParam( "profileIdKey" ), input = StagingPromoteRequestDTO.class )
    public Object post( Context context, Request request, Response response, Object payload )
        throws StagingResourceException
    {
        // The license is checked before the payload is touched, so an unlicensed server answers
        // 402 whatever the body holds.
        if ( !isLicenseValid() )
        {
            final String errorMessage = "Invalid Nexus License";
            throw StagingResourceException.withMessage( Status.CLIENT_ERROR_PAYMENT_REQUIRED, errorMessage );
        }

        // The payload's data element is dereferenced without a null check, so requests must carry
        // one.
        final StagingPromoteRequestDTO requestDto = (StagingPromoteRequestDTO) payload;
        // Only a null description falls back to the default. An empty string is kept as given and
        // echoed back.
        final String description =
            requestDto.getData().getDescription() != null ? requestDto.getData().getDescription() : "Explicitly created.";

        // This is taken outside the try block and handed to the deploy request built below.
        final Map<String, String> userProperties =
            RestDeployRequest.convertQueryParametersToProperties( request, "tag_", true );

        try
        {
            final String profileId = getProfileId( request );

            // basic sanity check
            final CProfile profile = getManager().readProfile( profileId );
            // A missing profile yields 404 before any staging work is started, and the same
            // message is logged as a warning.
            if ( profile == null )
            {
                final String msg =
                    String.format( "Cannot create Staging Repository, profile with id '%s' does not exist.", profileId );
                getLogger().warn( msg );
                throw StagingResourceException.withMessage( Status.CLIENT_ERROR_NOT_FOUND, msg );
            }

            // actual request
            final RestDeployRequest deployRequest =
                RestDeployRequest.createFrom( profile.getRepositoryType(), null, request, AcceptMode.DEPLOY,
                    userProperties );

            // Returns the id of the newly created staging repository. This call, like the profile
            // lookup and request building above, may throw the checked exceptions handled below.
            final String stagingRepositoryId = getManager().startStaging( profile, deployRequest, description );

            // create response
            final StagingPromoteDTO data = new StagingPromoteDTO();

            data.setStagedRepositoryId( stagingRepositoryId );

            // Echoes the effective description, so a caller that sent none sees "Explicitly
            // created."
            data.setDescription( description );

            final StagingPromoteResponseDTO responseDto = new StagingPromoteResponseDTO();

            responseDto.setData( data );

            return responseDto;
        }
        catch ( StagingWorkflowException e )
        {
            // Workflow errors are treated as a client mistake (400), and the cause's message is
            // appended to the response text.
            getLogger().warn( "Cannot create Staging Repository, invalid workflow progression.", e );
            throw StagingResourceException.withCauseAndMessage(
                Status.CLIENT_ERROR_BAD_REQUEST,
                e,
                "Cannot create Staging Repository, invalid workflow progression: " + e.getMessage() );
        }
        catch ( StagingConfigurationException e )
        {
            // Logged at error level and reported as 500, because this points to server-side
            // configuration rather than to the request.
            getLogger().error( "Staging Profile configuration and Nexus configuration out of sync.", e );
            throw StagingResourceException.withCauseAndMessage(
                Status.SERVER_ERROR_INTERNAL,
                e,
                "Staging Profile configuration and Nexus configuration out of sync: " + e.getMessage() );
        }
        catch ( IOException e )
        {
            getLogger().error( "IO Error while attempting to start staging repository.", e );
            throw StagingResourceException.withCauseAndMessage( Status.SERVER_ERROR_INTERNAL, e,
                "IO Error while attempting to start staging repository: " + e.getMessage() );
        }
        catch ( AccessDeniedException e )
        {
            getLogger().warn( e.getMessage(), e );
            // The exception's own message becomes the 403 response text unchanged.
            throw StagingResourceException.withCauseAndMessage( Status.CLIENT_ERROR_FORBIDDEN, e, e.getMessage() );
        }
        catch ( LicensingException e )
        {
            // Maps to 402, the same status as the upfront license check. Unlike the other
            // branches, it neither logs nor attaches the cause.
            throw StagingResourceException.withMessage( Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage() );
        }
    }

}
