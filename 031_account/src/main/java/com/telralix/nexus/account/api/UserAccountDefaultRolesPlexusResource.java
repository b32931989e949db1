/*
 * Serves the default role list for newly signed-up users at /user_account_default_roles, reading
 * and replacing it through the injected UserSignupManager. GET copies the manager's current list
 * into a response DTO. PUT casts the parsed request DTO, rejects a null or empty list, stores the
 * list, and reads it back for the response. XStream writes each DTO's data list as repeated role
 * elements.
 */
package com.telralix.nexus.account.api;

import com.telralix.nexus.account.UserSignupManager;
import com.telralix.nexus.account.api.dto.UserAccountDefaultRolesRequestDTO;
import com.telralix.nexus.account.api.dto.UserAccountDefaultRolesResponseDTO;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;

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
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.xstream.AliasingListConverter;

@Component(role = PlexusResource.class, hint = "UserAccountDefaultRolesPlexusResource")
@Path("/user_account_default_roles")
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class UserAccountDefaultRolesPlexusResource
    extends AbstractNexusPlexusResource
{
    // Plexus injects this manager. It holds the stored default roles; both handlers read from it
    // and only PUT writes to it.
    @Requirement
    private UserSignupManager userSignupManager;

    // These two flags let the Restlet base class route GET and PUT requests to the handlers below.
    public UserAccountDefaultRolesPlexusResource()
    {
        this.setReadable( true );
        this.setModifiable( true );
    }

    @Override
    public void configureXStream( XStream xstream )
    {
        super.configureXStream( xstream );
        xstream.processAnnotations( UserAccountDefaultRolesRequestDTO.class );
        xstream.processAnnotations( UserAccountDefaultRolesResponseDTO.class );
        // This local converter applies only to the field named data and writes each String under
        // the alias role. For example, a list of two roles becomes two role elements.
        xstream.registerLocalConverter( UserAccountDefaultRolesRequestDTO.class, "data", new AliasingListConverter(
            String.class, "role" ) );
        xstream.registerLocalConverter( UserAccountDefaultRolesResponseDTO.class, "data",
            new AliasingListConverter( String.class, "role" ) );
    }

    @Override
    public Object getPayloadInstance()
    {
        // The framework fills this empty request DTO from the PUT body, which is why put can cast
        // its payload to this type.
        return new UserAccountDefaultRolesRequestDTO();
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Reads and writes alike require HTTP basic authentication plus the
        // nexus:useraccountdefaultroles permission.
        return new PathProtectionDescriptor( this.getResourceUri(), "authcBasic,perms[nexus:useraccountdefaultroles]" );
    }

    @Override
    public String getResourceUri()
    {
        return "/user_account_default_roles";
    }

    @GET
    @ResourceMethodSignature( output = UserAccountDefaultRolesResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        UserAccountDefaultRolesResponseDTO responseDTO = new UserAccountDefaultRolesResponseDTO();
        List<String> dto = userSignupManager.getDefaultRoles();
        responseDTO.setData( nexusToRestModel( dto ) );
        return responseDTO;
    }

    @PUT
    @ResourceMethodSignature( input = UserAccountDefaultRolesRequestDTO.class, output = UserAccountDefaultRolesResponseDTO.class )
    public Object put( Context context, Request request, Response response, Object payload )
        throws ResourceException
    {
        UserAccountDefaultRolesResponseDTO responseDTO = new UserAccountDefaultRolesResponseDTO();
        List<String> dto = ( (UserAccountDefaultRolesRequestDTO) payload ).getData();
        validate( dto );
        userSignupManager.setDefaultRoles( dto );
        // The response is read back from the manager rather than echoing the request, so the
        // client sees what the manager actually holds after the write.
        responseDTO.setData( nexusToRestModel( userSignupManager.getDefaultRoles() ) );
        return responseDTO;
    }

    private List<String> nexusToRestModel( List<String> roles )
    {
        // Copies into a new list sized to the source, so the DTO never shares the manager's list
        // object. The input must be non-null because size() is called on it.
        List<String> data = new ArrayList<String>( roles.size() );
        data.addAll( roles );
        return data;
    }

    private void validate( List<String> dto )
        throws ResourceException
    {
        // A null or empty role list is answered with 400 before anything is stored, so this
        // resource can never clear the default role set.
        if ( dto == null || dto.isEmpty() )
        {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST,
                "The default roles for new signed up users can not be empty." );
        }
    }
}
