/*
 * Serves the picture for a captcha whose key was issued by the captcha POST resource. GET reads
 * the key from the URI path, asks the captcha manager to render it and streams the bytes back with
 * the MIME type the manager reports. An unknown key becomes 404 and an I/O failure becomes 500.
 */
package com.telralix.nexus.account.api;

import com.telralix.nexus.account.captcha.CaptchaNotFoundException;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.NexusStreamResponse;
import org.sonatype.plexus.rest.representation.InputStreamRepresentation;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * The Class CaptchaImagePlexusResource.
 */
@Component(role = PlexusResource.class, hint = "CaptchaImagePlexusResource")
@Path("/captcha/{captchaKey}")
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class CaptchaImagePlexusResource
    extends AbstractCaptchaPlexusResource
{
    /**
     * Instantiates a new captcha image plexus resource.
     */
    public CaptchaImagePlexusResource()
    {
        // Only GET is offered; the resource accepts no writes.
        setReadable( true );
        setModifiable( false );
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.AbstractPlexusResourceResponse#getPayloadInstance()
     */
    @Override
    public Object getPayloadInstance()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.PlexusResourceResponse#getResourceProtection()
     */
    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // A wildcard pattern is used because each key gives a different path; all of them need
        // basic authentication and the nexus:captcha permission.
        return new PathProtectionDescriptor( "/captcha/*", "authcBasic,perms[nexus:captcha]" );
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.PlexusResourceResponse#getResourceUri()
     */
    @Override
    public String getResourceUri()
    {
        return "/captcha/{captchaKey}";
    }

    /*
     * (non-Javadoc)
     * @see org.restlet.Resource#get(org.restlet.Context, org.restlet.data.Request, org.restlet.data.Response,
     * org.restlet.resource.Variant)
     */
    @GET
    @Produces("image/jpeg")
    @ResourceMethodSignature(pathParams = {
        @PathParam("captchaKey")
    }, output = OutputStream.class)
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        try
        {
            // The key comes from the {captchaKey} path segment, which Restlet routing places in
            // the request attributes.
            NexusStreamResponse result = captchaManager.generateCaptchaImage( getCaptchaKey( request ) );

            // The stream is handed over unread, so it is consumed while the response is written.
            return new InputStreamRepresentation( MediaType.valueOf( result.getMimeType() ), result.getInputStream() );
        }
        catch ( CaptchaNotFoundException e )
        {
            // A key the manager does not know is a client error, so it is logged only at debug
            // level and answered with 404.
            String msg = "Captcha with key '" + getCaptchaKey( request ) + "' not found.";
            getLogger().debug( msg, e );
            throw new ResourceException( Status.CLIENT_ERROR_NOT_FOUND, msg );
        }
        catch ( IOException e )
        {
            getLogger().warn( "Could not get captcha image.", e );
            // A rendering failure is a server-side problem, so it is logged as a warning and
            // answered with 500 carrying the cause.
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e );
        }
    }
}
