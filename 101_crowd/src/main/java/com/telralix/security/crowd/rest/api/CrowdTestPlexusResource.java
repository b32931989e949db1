/*
 * Tests connectivity to a Crowd server by authenticating as the application, and answers 204 with
 * no body on success. GET tests the configuration the manager already holds and maps failures to
 * 503. PUT tests a submitted configuration without storing it. It builds the model through the
 * parent conversion, drops reused stored passwords when the target server or proxy host differs
 * from the stored one, and creates a standalone client from the result. Any failure in PUT is
 * mapped to 400, with the root cause in the message.
 */
package com.telralix.security.crowd.rest.api;

import com.atlassian.crowd.integration.service.soap.client.ClientProperties;
import com.atlassian.crowd.integration.service.soap.client.ClientPropertiesImpl;
import com.atlassian.crowd.integration.service.soap.client.SecurityServerClientImpl;
import com.telralix.security.crowd.config.model.Configuration;
import com.telralix.security.crowd.rest.api.dto.CrowdConfigurationDTO;
import com.telralix.security.crowd.rest.api.dto.CrowdConfigurationResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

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

@Component( role = PlexusResource.class, hint = "CrowdTestPlexusResource" )
@Path( "/crowd/test" )
@Consumes( { "application/xml", "application/json" } )
public class CrowdTestPlexusResource
    extends AbstractCrowdConfigurationPlexusResource
{
    // As in the configuration resource, marks this one modifiable so that put is accepted.
    public CrowdTestPlexusResource()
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
        // Guarded by the same filter expression as /crowd/config.
        return new PathProtectionDescriptor( this.getResourceUri(), "authcBasic,perms[nexus:crowdconfig]" );
    }

    @Override
    public String getResourceUri()
    {
        return "/crowd/test";
    }

    @Override
    @GET
    @ResourceMethodSignature( output = String.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        try
        {
            // Uses the client the manager built from the stored settings; an
            // InvalidConfigurationException from it means no usable configuration and gets its own
            // message.
            this.getCrowdConfigManager().getSecurityServerClient().authenticate();
            response.setStatus( Status.SUCCESS_NO_CONTENT );
            // just return an empty response
            return null;
        }
        catch ( InvalidConfigurationException e )
        {
            this.getLogger().warn( "Crowd Plugin is not configured, check your settings.", e );
            throw new ResourceException( Status.SERVER_ERROR_SERVICE_UNAVAILABLE,
                "Crowd Plugin is not configured, check your settings.", e );
        }
        catch ( Exception e )
        {
            this.getLogger().warn( "Error testing connection to Crowd server.", e );
            // The result of getRootCause is concatenated, so its toString (class name and message)
            // ends the text.
            throw new ResourceException( Status.SERVER_ERROR_SERVICE_UNAVAILABLE,
                "Unable to authenticate. Check configuration." + getRootCause( e ), e );
        }
    }
    
    // Follows getCause until it is null or points back to the same throwable, and returns the last
    // one reached; a throwable with no cause is returned as it is.
    private Throwable getRootCause( Throwable t )
    {
        if( t.getCause() == null || t.getCause() == t )
        {
            return t;
        }
        return getRootCause( t.getCause() );
    }

    // Null-aware equality: two nulls match, and a null never matches a non-null.
    private boolean sameValue( String a, String b )
    {
        return ( a == null ) ? b == null : a.equals( b );
    }

    @PUT
    @ResourceMethodSignature( input = CrowdConfigurationResource.class )
    public Object put( Context context, Request request, Response response, Object payload )
        throws ResourceException
    {
        CrowdConfigurationResource configResponse = (CrowdConfigurationResource) payload;

        if ( configResponse.getData() == null )
        {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "CROWD configuration was missing from Request." );
        }

        // convert to the model
        CrowdConfigurationDTO data = configResponse.getData();
        // copyToCrowdModel has already replaced placeholders with the stored passwords, which the
        // checks below undo when the destination changes.
        Configuration crowdConfiguration = this.copyToCrowdModel( data );

        // stored passwords are only reused for the servers they were configured for
        Configuration storedConfiguration = this.getCrowdConfigManager().getConfiguration();
        // A changed server URL or proxy host drops the stored application password: the
        // placeholder now resolves to null, while a password typed explicitly is kept. For
        // example, with stored URL A and submitted URL B plus the placeholder, the application
        // password becomes null.
        if ( !sameValue( crowdConfiguration.getCrowdServerUrl(), storedConfiguration.getCrowdServerUrl() )
            || !sameValue( crowdConfiguration.getHttpProxyHost(), storedConfiguration.getHttpProxyHost() ) )
        {
            crowdConfiguration.setApplicationPassword( this.getActualPassword( data.getApplicationPassword(), null ) );
        }
        // The proxy password depends only on the proxy host, so a changed server URL alone keeps
        // it.
        if ( !sameValue( crowdConfiguration.getHttpProxyHost(), storedConfiguration.getHttpProxyHost() ) )
        {
            crowdConfiguration.setHttpProxyPassword( this.getActualPassword( data.getHttpProxyPassword(), null ) );
        }

        try
        {
            // A fresh client is built from the submitted settings, so the test never uses the
            // manager's client or changes the stored configuration.
            ClientProperties clientProps = new ClientPropertiesImpl( crowdConfiguration.getCrowdClientProperties() );
            SecurityServerClientImpl crowdClient = new SecurityServerClientImpl(clientProps);

            crowdClient.authenticate();
            response.setStatus( Status.SUCCESS_NO_CONTENT );

            // just return an empty response
            return null;
        }
        catch ( Exception e )
        {
            this.getLogger().warn( "Error testing connection to Crowd server.", e );
            // Unlike GET, failures here are reported as 400, with the root cause appended to the
            // message.
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Unable to authenticate: "
                + getRootCause( e ), e );
        }
    }

}
