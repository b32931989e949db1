/*
 * Provides a write-only endpoint that replaces the stored order of staging profiles with the list
 * posted by the client. The body is parsed into the order DTO, its data goes straight to the
 * configuration, and the same DTO is echoed back. Invalid orders go to the shared configuration
 * exception handler.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.api.dto.StagingProfileOrderRequestDTO;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

@Component( role = PlexusResource.class, hint = "StagingProfileOrderPlexusResource" )
@Path( "/staging/profile_order" )
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class StagingProfileOrderPlexusResource
    extends AbstractStagingProfilePlexusResource
{
    public StagingProfileOrderPlexusResource()
    {
        // Together these two settings mean GET is not served, while POST is accepted.
        setReadable( false );
        setModifiable( true );
    }

    public PathProtectionDescriptor getResourceProtection()
    {
        return new PathProtectionDescriptor( getResourceUri(), "authcBasic,perms[nexus:stagingprofileorder]" );
    }

    public String getResourceUri()
    {
        return "/staging/profile_order";
    }

    @Override
    public Object getPayloadInstance()
    {
        // The framework parses the request body into this instance, which is why post can cast its
        // payload to this type.
        return new StagingProfileOrderRequestDTO();
    }

    @POST
    @ResourceMethodSignature(
        input = StagingProfileOrderRequestDTO.class,
        output =StagingProfileOrderRequestDTO.class
    )
    @Override
    public Object post( Context context, Request request, Response response, Object payload )
        throws PlexusResourceException
    {
        StagingProfileOrderRequestDTO dto = (StagingProfileOrderRequestDTO) payload;
        try
        {
            // The posted list is handed over unchanged; any rejection of it arrives as
            // InvalidConfigurationException.
            this.getConfiguration().setProfileOrder(dto.getData());
        }
        catch ( InvalidConfigurationException e ) {
            this.handleConfigurationException(e);
        }

        // The response is the request DTO itself, not the order re-read from configuration.
        return dto;
    }
}
