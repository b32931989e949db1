/*
 * Redeems the link mailed at sign-up: a GET on /user_account_activation/{activationCode} passes
 * the code to the sign-up manager, which activates the account and deletes the code. It then
 * redirects the browser permanently to the UI's profile page. An unknown or already used code
 * gives 404; the other activation failures give 400.
 */
package com.telralix.nexus.account.api;

import com.telralix.nexus.account.UserSignupManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.security.usermanagement.NoSuchUserManagerException;
import org.sonatype.security.usermanagement.UserNotFoundException;

/**
 * The Class UserAccountActivationPlexusResource.
 */
@Component(role = PlexusResource.class, hint = "UserAccountActivationPlexusResource")
@Path("/user_account_activation/{activationCode}")
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class UserAccountActivationPlexusResource
    extends AbstractNexusPlexusResource
{
    /** Activation Code. */
    public static final String ACTIVATION_CODE_KEY = "activationCode";

    /** User signup manager. */
    @Requirement
    private UserSignupManager userSignupManager;

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.AbstractPlexusResourceResponse#getPayloadInstance()
     */
    @Override
    public Object getPayloadInstance()
    {
        // A GET needs no request body.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.PlexusResourceResponse#getResourceUri()
     */
    @Override
    public String getResourceUri()
    {
        return "/user_account_activation/{activationCode}";
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.PlexusResourceResponse#getResourceProtection()
     */
    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // One wildcard rule covers every code under the path and requires basic authentication and
        // the nexus:useraccountact permission.
        return new PathProtectionDescriptor( "/user_account_activation/*", "authcBasic,perms[nexus:useraccountact]" );
    }

    /*
     * (non-Javadoc)
     * @see org.restlet.Resource#get(org.restlet.Context, org.restlet.data.Request, org.restlet.data.Response,
     * org.restlet.resource.Variant)
     */
    @GET
    @ResourceMethodSignature(pathParams = {
        @PathParam("activationCode")
    }, output = String.class)
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        try
        {
            // Activation must succeed before the redirect is set, so a failed code never sends the
            // user to the profile page.
            userSignupManager.activateAccount( getActivationCode( request ) );

            // The target is index.html#forceprofile under the application root, reached with a
            // permanent redirect.
            response.redirectPermanent( createRootReference( request, "index.html#forceprofile" ) );

            // the response is a redirect, so there is no entity to return
            return null;
        }
        catch ( UserNotFoundException e )
        {
            // No activation pair for the code means it was never issued or was already used, so
            // the client gets 404.
            throw new ResourceException( Status.CLIENT_ERROR_NOT_FOUND, e );
        }
        catch ( NoSuchUserManagerException e )
        {
            // Both a missing user manager and an invalid configuration are answered with 400,
            // carrying the cause.
            throw new PlexusResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
        catch ( InvalidConfigurationException e )
        {
            throw new PlexusResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
    }

    /**
     * Gets the activation code.
     * 
     * @param request the request
     * @return the activation code
     */
    protected String getActivationCode( Request request )
    {
        // Restlet routing fills this attribute from the {activationCode} path segment, and the
        // code is passed on exactly as given.
        return request.getAttributes().get( ACTIVATION_CODE_KEY ).toString();
    }
}
