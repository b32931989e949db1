/*
 * Handles the sign-up form: a POST carries a captcha answer and the new account's details. The
 * captcha is checked first; then the account data is converted to the security model and passed to
 * the sign-up manager, which creates a disabled user and sends the activation mail. The created
 * account is converted back and returned inside a wrapper. Manager failures become HTTP errors:
 * validation problems go through the inherited handler, a missing user manager and a wrong captcha
 * become 400, and a caller who is not anonymous gets 403.
 */
package com.telralix.nexus.account.api;

import com.telralix.nexus.account.api.dto.CaptchaDTO;
import com.telralix.nexus.account.api.dto.SignUpRequestDTO;
import com.telralix.nexus.account.api.dto.SignUpUserAccountDTO;
import com.telralix.nexus.account.captcha.CaptchaManager;
import com.telralix.nexus.account.captcha.CaptchaNotFoundException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.rest.model.UserAccount;
import org.sonatype.nexus.rest.model.UserAccountRequestResponseWrapper;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.plexus.rest.resource.error.ErrorResponse;
import org.sonatype.security.usermanagement.NoSuchUserManagerException;
import org.sonatype.security.usermanagement.User;

/**
 * The Class SignUpPlexusResource.
 */
@Component(role = PlexusResource.class, hint = "SignUp")
@Path("/sign_up")
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class SignUpPlexusResource
    extends AbstractUserAccountPlexusResource
{
    /** Captcha manager. */
    @Requirement
    private CaptchaManager captchaManager;

    /**
     * Instantiates a new sign up plexus resource.
     */
    public SignUpPlexusResource()
    {
        setReadable( false );
        setModifiable( true );
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.AbstractPlexusResourceResponse#getPayloadInstance()
     */
    @Override
    public Object getPayloadInstance()
    {
        // The body is unmarshalled into SignUpRequestDTO, which post then casts the payload to.
        return new SignUpRequestDTO();
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.PlexusResourceResponse#getResourceProtection()
     */
    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        return new PathProtectionDescriptor( getResourceUri(), "authcBasic,perms[nexus:signup]" );
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.PlexusResourceResponse#getResourceUri()
     */
    @Override
    public String getResourceUri()
    {
        return "/sign_up";
    }

    /*
     * (non-Javadoc)
     * @see org.restlet.Resource#post(org.restlet.Context, org.restlet.data.Request, org.restlet.data.Response,
     * java.lang.Object)
     */
    @POST
    @ResourceMethodSignature(input = SignUpRequestDTO.class, output = UserAccountRequestResponseWrapper.class)
    public Object post( Context context, Request request, Response response, Object payload )
        throws ResourceException
    {
        // Build the response
        UserAccountRequestResponseWrapper result = new UserAccountRequestResponseWrapper();

        // Validate Captcha
        CaptchaDTO captchaDTO = ( (SignUpRequestDTO) payload ).getCaptcha();
        // The captcha is checked before anything else, so a bad answer creates no account and
        // sends no mail.
        validationCaptcha( captchaDTO );

        // Create account
        SignUpUserAccountDTO userAccountDTO = ( (SignUpRequestDTO) payload ).getUserAccount();
        result.setData( createUser( userAccountDTO, request ) );

        return result;
    }

    /**
     * Validates the captcha user input with server-produced.
     * 
     * @param captchaDTO the captcha dto
     * @throws ResourceException the resource exception
     */
    private void validationCaptcha( CaptchaDTO captchaDTO )
        throws ResourceException
    {
        // A missing captcha block counts the same as an empty key or an empty text, so one 400
        // covers all three cases.
        String key = captchaDTO == null ? null : captchaDTO.getKey();
        String text = captchaDTO == null ? null : captchaDTO.getValue();

        if ( StringUtils.isEmpty( key ) || StringUtils.isEmpty( text ) )
        {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Either captcha key or captcha text is empty." );
        }

        try
        {
            // A wrong answer and an unknown key get the same error on the captcha field, so the
            // client cannot tell them apart.
            if ( !captchaManager.validateCaptcha( captchaDTO.getKey(), captchaDTO.getValue() ) )
            {
                ErrorResponse errorResponse = getErrorResponse( "captcha", "The entered text did not match the image." );
                throw new PlexusResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Validation text is incorrect.",
                    errorResponse );
            }
        }
        catch ( CaptchaNotFoundException e )
        {
            ErrorResponse errorResponse = getErrorResponse( "captcha", "The entered text did not match the image." );
            throw new PlexusResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Validation text is incorrect.",
                errorResponse );
        }
    }

    /**
     * Call Nexus Signup manager and populate wrapper DTO with the request's data.
     * 
     * @param userAccountDTO the user account dto
     * @param request the request
     * @return the user account
     */
    private UserAccount createUser( SignUpUserAccountDTO userAccountDTO, Request request )
        throws ResourceException
    {
        try
        {
            // The password is passed separately from the converted user, next to it in the manager
            // call.
            User user = this.restToNexusModel( userAccountDTO );
            return nexusToRestModel( userSignupManager.signUpAccount( user, userAccountDTO.getPassword(), request ),
                request );
        }
        catch ( InvalidConfigurationException e )
        {
            // Validation errors such as a duplicate user ID are reported by the inherited handler;
            // the null return is reached only if that handler returns normally.
            handleInvalidConfigurationException( e );
            return null;
        }
        catch ( NoSuchUserManagerException e )
        {
            // The manager's message is attached to the error response, so the client sees why no
            // user manager could take the account.
            ErrorResponse errorResponse = getErrorResponse( "*", e.getMessage() );
            throw new PlexusResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Unable to create account '"
                + userAccountDTO.getUserId() + "'.", errorResponse );
        }
        catch ( AccessDeniedException e )
        {
            // This occurs when an authenticated user performs a sign up
            throw new ResourceException( Status.CLIENT_ERROR_FORBIDDEN,
                "You already signed in, please sign out and sign up another account." );
        }
    }
}
