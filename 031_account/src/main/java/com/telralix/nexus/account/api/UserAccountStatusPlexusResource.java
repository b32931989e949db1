/*
 * Serves the on/off state of account sign-up at /user_account_status, backed by the injected
 * UserSignupManager. GET builds its answer through getUserAccountStatus, which asks the manager
 * for the flag. PUT takes the enabled flag from the request DTO, calls the manager's enable or
 * disable method, then reuses the same helper, so the response shows the state after the change.
 * Each checked exception from the manager is logged as a warning and turned into a
 * ResourceException that carries an HTTP status.
 */
package com.telralix.nexus.account.api;

import com.telralix.nexus.account.UserSignupManager;
import com.telralix.nexus.account.api.dto.UserAccountStatusDTO;
import com.telralix.nexus.account.api.dto.UserAccountStatusRequestDTO;
import com.telralix.nexus.account.api.dto.UserAccountStatusResponseDTO;
import com.thoughtworks.xstream.XStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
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
import org.sonatype.security.usermanagement.NoSuchUserManagerException;
import org.sonatype.security.usermanagement.UserNotFoundException;

@Component(role = PlexusResource.class, hint = "UserAccountStatusPlexusResource")
@Path("/user_account_status")
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class UserAccountStatusPlexusResource
    extends AbstractNexusPlexusResource
{
    // Plexus injects this manager. It holds the sign-up switch, which both handlers read and only
    // PUT changes.
    @Requirement
    private UserSignupManager userSignupManager;

    // These two flags let the Restlet base class accept GET and PUT requests on this resource.
    public UserAccountStatusPlexusResource()
    {
        this.setReadable( true );
        this.setModifiable( true );
    }

    @Override
    public void configureXStream( XStream xstream )
    {
        super.configureXStream( xstream );
        // All three DTO classes are registered so that their XStream annotations apply when bodies
        // are parsed and written, including the status object nested inside request and response.
        xstream.processAnnotations( UserAccountStatusDTO.class );
        xstream.processAnnotations( UserAccountStatusRequestDTO.class );
        xstream.processAnnotations( UserAccountStatusResponseDTO.class );
    }

    @Override
    public Object getPayloadInstance()
    {
        return new UserAccountStatusRequestDTO();
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Requires HTTP basic authentication plus the nexus:useraccountstatus permission for both
        // reads and writes.
        return new PathProtectionDescriptor( this.getResourceUri(), "authcBasic,perms[nexus:useraccountstatus]" );
    }

    @Override
    public String getResourceUri()
    {
        return "/user_account_status";
    }

    @GET
    @ResourceMethodSignature( output = UserAccountStatusResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        UserAccountStatusResponseDTO result = new UserAccountStatusResponseDTO();
        result.setData( getUserAccountStatus() );
        return result;
    }

    @PUT
    @ResourceMethodSignature( input = UserAccountStatusRequestDTO.class, output = UserAccountStatusResponseDTO.class )
    public Object put( Context context, Request request, Response response, Object payload )
        throws ResourceException
    {
        UserAccountStatusResponseDTO result = new UserAccountStatusResponseDTO();
        UserAccountStatusDTO dto = ( (UserAccountStatusRequestDTO) payload ).getData();
        // A request whose data is null gets a 400 reply before the manager is touched.
        if ( dto == null )
        {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST,
                "Failed to update account sign up feature status." );
        }
        try
        {
            // True calls enableAccountSignUp and false calls disabledAccountSignUp; the flag has
            // no third state.
            if ( dto.isEnabled() )
            {
                userSignupManager.enableAccountSignUp();
            }
            else
            {
                userSignupManager.disabledAccountSignUp();
            }
        }
        catch ( InvalidConfigurationException e )
        {
            // An invalid configuration maps to a client error (400). A missing user manager maps
            // to a server error (500).
            getLogger().warn( "Failed to update account sign up feature status.", e );
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST,
                "Failed to update account sign up feature status." );
        }
        catch ( NoSuchUserManagerException e )
        {
            getLogger().warn( "Failed to update account sign up feature status.", e );
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL,
                "Failed to update account sign up feature status." );
        }
        catch ( UserNotFoundException e )
        {
            // A missing anonymous user also maps to 400. The warning names the cause, while the
            // client message is the same one the read path uses.
            getLogger().warn( "No anonymous user found.", e );
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST,
                "Failed to get account sign up feature status because no anonymous user found." );
        }
        // The state is read again after the change. A failure in that read can still turn a
        // completed update into an error response.
        result.setData( getUserAccountStatus() );
        return result;
    }

    private UserAccountStatusDTO getUserAccountStatus()
        throws ResourceException
    {
        UserAccountStatusDTO data = new UserAccountStatusDTO();
        try
        {
            // The manager can fail here in two checked ways, and both are logged and converted so
            // callers only see ResourceException. A missing anonymous user gives 400, and a
            // missing user manager gives 500.
            data.setEnabled( userSignupManager.isAccountSignUpEnabled() );
        }
        catch ( UserNotFoundException e )
        {
            getLogger().warn( "No anonymous user found.", e );
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST,
                "Failed to get account sign up feature status because no anonymous user found." );
        }
        catch ( NoSuchUserManagerException e )
        {
            getLogger().warn( "Failed to get account sign up feature status.", e );
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL,
                "Failed to update account sign up feature status." );
        }
        return data;
    }
}
