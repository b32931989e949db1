/*
 * Reads, updates and deletes one staging profile. GET and DELETE take the id from the path through
 * getProfileId, while PUT takes it from the body. GET and PUT turn a null read into a 404. PUT
 * starts from the client's data, then restores the conditions and repository lists from the stored
 * profile. It validates this merged profile, saves it and returns it. Access denial maps to 403,
 * and configuration or I/O failures on delete map to 500.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.api.dto.StagingProfileRequestDTO;
import com.telralix.nexus.staging.api.dto.StagingProfileResponseDTO;
import com.telralix.nexus.staging.persist.model.CProfile;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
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
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

@Component( role = PlexusResource.class, hint = "stagingProfile" )
@Path( "/staging/profiles/{profileIdKey}" )
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class StagingProfilePlexusResource
    extends AbstractStagingProfilePlexusResource
{

    public StagingProfilePlexusResource()
    {
        // Marking the resource modifiable lets PUT and DELETE requests reach their handlers.
        setModifiable( true );
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The wildcard extends the permission to every profile id below the collection path.
        return new PathProtectionDescriptor( "/staging/profiles/*", "authcBasic,perms[nexus:stagingprofiles]" );
    }

    public String getResourceUri()
    {
        return "/staging/profiles/{profileIdKey}";
    }

    @Override
    @GET
    @ResourceMethodSignature(
            pathParams = @PathParam( "profileIdKey" )
            ,output = StagingProfileResponseDTO.class
    )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws StagingResourceException
    {
        StagingProfileResponseDTO result = new StagingProfileResponseDTO();
        try
        {
            // A null result means no profile has that id, and it is answered with 404 rather than
            // an empty response.
            final CProfile profile = getManager().readProfile( getProfileId( request ) );

            if ( profile == null )
            {
                // getProfileId is called again only to put the requested id into the message.
                throw StagingResourceException.withMessage( Status.CLIENT_ERROR_NOT_FOUND,
                    "Profile ID=\"" + getProfileId( request ) + "\" not found" );
            }
            else
            {
                result.setData( this.nexusToRestModel(profile, request) );
            }

            return result;
        }
        catch ( AccessDeniedException e )
        {
            getLogger().error(e.getMessage(), e);
            throw StagingResourceException.withCause( Status.CLIENT_ERROR_FORBIDDEN, e );
        }
    }

    @PUT
    @ResourceMethodSignature(
        pathParams = @PathParam( "profileIdKey" )
        ,input = StagingProfileRequestDTO.class
        ,output =StagingProfileResponseDTO.class

    )
    @Override
    public Object put( Context context, Request request, Response response, Object payload )
        throws PlexusResourceException
    {
        StagingProfileRequestDTO serviceRequest = (StagingProfileRequestDTO)payload;

        // With a null payload nothing is updated and an empty response is returned.
        StagingProfileResponseDTO result = new StagingProfileResponseDTO();
        if ( serviceRequest != null )
        {

            // The id inside the body, not the path variable, selects the profile that is read and
            // updated.
            CProfile profile = this.restToNexusModel(serviceRequest.getData());

            try {

                CProfile currentProfile = getManager().readProfile( profile.getId() );
                if ( currentProfile == null )
                {
                    getLogger().warn( "Profile not found, id=" + profile.getId() );
                    throw StagingResourceException.withMessage( Status.CLIENT_ERROR_NOT_FOUND,
                            "Profile with ID=\"" + profile.getId() + "\" not found" );
                }
                else
                {
                    // only some of the elements can be edited here; the rest is kept from the stored profile
                    profile.setConditions(currentProfile.getConditions());
                    // Whatever the client sent for these repository lists is overwritten with the
                    // stored values before validation.
                    profile.setStagedRepositories(currentProfile.getStagedRepositories());
                    profile.setStagingRepositories(currentProfile.getStagingRepositories());
                    profile.setGroupedRepositories(currentProfile.getGroupedRepositories());

                    // Validation sees the merged profile exactly as it will be stored, including
                    // the restored fields.
                    validateProfile(profile);

                    getManager().updateProfile(profile);

                    // The response is built from the merged profile that was just saved, not from
                    // a fresh read.
                    result.setData( this.nexusToRestModel( profile, request ));
                }
            }
            catch (InvalidConfigurationException e) {
                handleConfigurationException(e);
            }
            catch ( AccessDeniedException e )
            {
                getLogger().error( e.getMessage(), e );
                throw StagingResourceException.withCause( Status.CLIENT_ERROR_FORBIDDEN, e );
            }
        }
        return result;
    }

    @DELETE
    @ResourceMethodSignature(pathParams = @PathParam( "profileIdKey" ))
    public void delete( Context context, Request request, Response response )
        throws StagingResourceException
    {
        try
        {
            // The path id is passed to the manager directly; there is no null check here, unlike
            // GET.
            getManager().deleteProfile( getProfileId( request ) );
        }
        catch ( StagingConfigurationException e )
        {
            // Configuration failures are logged only at debug level, yet still answered with 500.
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( e.getMessage(), e );
            }
            throw StagingResourceException.withCause( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( IOException e )
        {
            // Error loading a config file
            getLogger().error( e.getMessage(), e );
            // I/O failures while changing the stored configuration also map to 500.
            throw StagingResourceException.withCause( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( AccessDeniedException e )
        {
            getLogger().error( e.getMessage(), e );
            // Access denial is logged at error level and answered with 403, the same as in get and
            // put.
            throw StagingResourceException.withCause( Status.CLIENT_ERROR_FORBIDDEN, e );
        }
    }
}
