/*
 * Handles the profile collection. GET converts every profile the manager lists into the REST
 * model, in the order the manager returns them. POST converts the submitted DTO to a stored
 * profile, validates it, asks the manager to create it and returns the created profile in REST
 * form. Configuration errors from validation or creation go to the shared configuration exception
 * handler.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.api.dto.StagingProfileListResponseDTO;
import com.telralix.nexus.staging.api.dto.StagingProfileRequestDTO;
import com.telralix.nexus.staging.api.dto.StagingProfileResponseDTO;
import com.telralix.nexus.staging.persist.model.CProfile;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Variant;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

@Component( role = PlexusResource.class, hint = "stagingProfileList" )
@Path( "/staging/profiles" )
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class StagingProfileListPlexusResource
    extends AbstractStagingProfilePlexusResource
{
    public StagingProfileListPlexusResource()
    {
        // Marking the resource modifiable lets POST requests reach post.
        setModifiable( true );
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The permission is tied to the exact collection URI; single-profile URIs are protected by
        // their own resource.
        return new PathProtectionDescriptor( getResourceUri(), "authcBasic,perms[nexus:stagingprofiles]" );
    }

    public String getResourceUri()
    {
        return "/staging/profiles";
    }

    @GET
    @ResourceMethodSignature(
            output = StagingProfileListResponseDTO.class
    )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws StagingResourceException
    {
        StagingProfileListResponseDTO result = new StagingProfileListResponseDTO();

        // An empty profile list yields a response with no profiles.
        for ( CProfile profile : getManager().listProfiles() )  {
            result.addStagingProfile(this.nexusToRestModel(profile, request) );
        }

        return result;
    }

    @POST
    @ResourceMethodSignature(
        input = StagingProfileRequestDTO.class,
        output =StagingProfileResponseDTO.class
    )
    public Object post( Context context, Request request, Response response, Object payload )
        throws PlexusResourceException
    {
        // The framework supplies the parsed body as payload, and it is cast to the request DTO
        // here.
        StagingProfileRequestDTO serviceRequest = (StagingProfileRequestDTO)payload;

        StagingProfileResponseDTO result = new StagingProfileResponseDTO();
        // With no payload, nothing is created and an empty response is returned.
        if ( serviceRequest != null )
        {

            final CProfile profile = this.restToNexusModel( serviceRequest.getData() );

            try
            {
                // Validation runs before createProfile, so a profile that fails validation never
                // reaches the manager.
                validateProfile(profile);
                // The response is built from the profile returned by createProfile rather than
                // from the input, so values the manager sets on creation appear in it.
                result.setData( this.nexusToRestModel(getManager().createProfile(profile), request) );
            }
            catch ( InvalidConfigurationException e ) {
                handleConfigurationException(e);
            }
        }
        return result;
    }

}
