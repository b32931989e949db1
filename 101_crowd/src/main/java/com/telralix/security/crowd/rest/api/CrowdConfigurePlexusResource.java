/*
 * Serves the stored Crowd configuration at /crowd/config. GET reads it from the configuration
 * manager and returns it, with passwords masked, wrapped in a CrowdConfigurationResource. PUT
 * converts the posted DTO to the model, asks the manager to store it, and then answers by running
 * GET again. Passwords sent back as the placeholder keep their stored values through the shared
 * conversion in the parent class.
 */
package com.telralix.security.crowd.rest.api;

import com.telralix.security.crowd.config.model.Configuration;
import com.telralix.security.crowd.rest.api.dto.CrowdConfigurationResource;
import com.thoughtworks.xstream.XStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "CrowdConfigurePlexusResource" )
@Path( "/crowd/config" )
@Produces( { "application/xml", "application/json" } )
@Consumes( { "application/xml", "application/json" } )
public class CrowdConfigurePlexusResource
    extends AbstractCrowdConfigurationPlexusResource
{
    // Marks the resource as modifiable so that write requests such as put are accepted.
    public CrowdConfigurePlexusResource()
    {
        this.setModifiable( true );
    }

    @Override
    public Object getPayloadInstance()
    {
        return new CrowdConfigurationResource();
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Access requires basic authentication plus the permission named in the brackets.
        return new PathProtectionDescriptor( this.getResourceUri(), "authcBasic,perms[nexus:crowdconfig]" );
    }

    @Override
    public String getResourceUri()
    {
        return "/crowd/config";
    }

    @Override
    public void configureXStream( XStream xstream )
    {
        super.configureXStream( xstream );

        xstream.processAnnotations( this.getPayloadInstance().getClass() );
    }
    
    // The variant argument is never read, which lets put call this method with null.
    @GET
    @ResourceMethodSignature( output = CrowdConfigurationResource.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {

        Configuration config = this.getCrowdConfigManager().getConfiguration();

        CrowdConfigurationResource result = new CrowdConfigurationResource();
        result.setData( this.toRestModel( config ) );

        return result;
    }
    
    @PUT
    @ResourceMethodSignature( input = CrowdConfigurationResource.class, output = CrowdConfigurationResource.class )
    public Object put( Context context, Request request, Response response, Object payload )
        throws ResourceException
    {
        CrowdConfigurationResource configResponse = (CrowdConfigurationResource) payload;

        // A body whose data element is absent is rejected with 400 before any conversion or
        // license check.
        if ( configResponse.getData() == null )
        {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "CROWD configuration was missing from Request." );
        }

        // convert to the model
        Configuration newConfig = this.copyToCrowdModel( configResponse.getData() );

        // set the model
        try
        {
            // On a validation failure, handleConfigurationException always throws a 400, so the
            // final get runs only after a successful update.
            this.getCrowdConfigManager().updateConfiguration( newConfig );
        }
        catch ( InvalidConfigurationException e )
        {
            this.handleConfigurationException( e );
        }

        // return the new dto
        return this.get( context, request, response, null );
    }

}
