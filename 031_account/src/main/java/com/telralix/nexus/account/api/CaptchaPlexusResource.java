/*
 * Issues new captcha challenges: a POST asks the captcha manager for a fresh key and answers with
 * that key and the URI of its image, which the image resource serves under /captcha/{captchaKey}.
 * The request body is ignored.
 */
package com.telralix.nexus.account.api;

import com.telralix.nexus.account.api.dto.CaptchaDTO;
import com.telralix.nexus.account.api.dto.CaptchaResponseDTO;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * The Class CaptchaPlexusResource.
 */
@Component(role = PlexusResource.class, hint = "CaptchaPlexusResource")
@Path("/captcha")
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class CaptchaPlexusResource
    extends AbstractCaptchaPlexusResource
{
    /**
     * Instantiates a new captcha plexus resource.
     */
    public CaptchaPlexusResource()
    {
        // Only POST is offered; nothing can be read from /captcha itself.
        setReadable( false );
        setModifiable( true );
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.PlexusResourceResponse#getResourceUri()
     */
    @Override
    public String getResourceUri()
    {
        return "/captcha";
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.AbstractPlexusResourceResponse#getPayloadInstance()
     */
    @Override
    public Object getPayloadInstance()
    {
        // No request body is parsed, since a new captcha needs no input.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.PlexusResourceResponse#getResourceProtection()
     */
    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        return new PathProtectionDescriptor( getResourceUri(), "authcBasic,perms[nexus:captcha]" );
    }

    /*
     * (non-Javadoc)
     * @see org.restlet.Resource#post(org.restlet.Context, org.restlet.data.Request, org.restlet.data.Response,
     * java.lang.Object)
     */
    @POST
    @ResourceMethodSignature(output = CaptchaResponseDTO.class)
    public Object post( Context context, Request request, Response response, Object payload )
        throws ResourceException
    {
        CaptchaResponseDTO result = new CaptchaResponseDTO();
        CaptchaDTO data = new CaptchaDTO();

        String key = captchaManager.generateCaptchaKey();

        data.setKey( key );
        // The image URI is built as a child of this request's reference, so a POST to .../captcha
        // that yields key k1 returns .../captcha/k1, the path the image resource answers.
        data.setResourceURI( referenceFactory.createChildReference( request, key ).toString() );

        result.setData( data );

        return result;
    }
}
