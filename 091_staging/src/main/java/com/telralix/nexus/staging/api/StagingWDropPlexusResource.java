/*
 * POST endpoint that drops one staged repository belonging to the profile named in the URL path.
 * It first checks the license. It then reads the profile through the manager and passes the staged
 * repository id and description from the request DTO to dropStagingRepository. Manager failures
 * are converted to StagingResourceExceptions with matching HTTP statuses, and success returns no
 * body.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingPromoteRequestDTO;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "StagingWDropPlexusResource" )
@Path( "/staging/profiles/{profileIdKey}/drop" )
@Produces( { "application/xml", "application/json" } )
@Consumes( { "application/xml", "application/json" } )
public class StagingWDropPlexusResource extends AbstractStagingProfilePlexusResource
{

  public StagingWDropPlexusResource()
  {
    // The resource accepts the POST only; reads are disabled.
    setModifiable( true );
    setReadable( false );
  }

  @Override
  public Object getPayloadInstance()
  {
    // Framework deserialization target; the same DTO type is used by the finish and promote
    // resources.
    return new StagingPromoteRequestDTO();
  }

  public PathProtectionDescriptor getResourceProtection()
  {
    // The wildcard covers every profile id; the caller needs basic authentication and the
    // nexus:stagingdrop permission.
    return new PathProtectionDescriptor( "/staging/profiles/*/drop", "authcBasic,perms[nexus:stagingdrop]" );
  }

  public String getResourceUri()
  {
    return "/staging/profiles/{profileIdKey}/drop";
  }

  @POST
  @ResourceMethodSignature(
      input = StagingPromoteRequestDTO.class,
      pathParams = { @PathParam( "profileIdKey" ) }
  )
  public Object post( Context context, Request request, Response response, Object payload )
      throws StagingResourceException
  {
    // The license is checked before the payload is used, so an invalid license always yields 402,
    // whatever the body holds.
    if ( !isLicenseValid() )
    {
      throw StagingResourceException.withMessage( Status.CLIENT_ERROR_PAYMENT_REQUIRED,
          "Invalid Nexus License" );
    }

    // Relies on the framework having filled the instance returned by getPayloadInstance.
    StagingPromoteRequestDTO dto = (StagingPromoteRequestDTO) payload;

    try
    {
      // The profile comes from the URL and the repository id from the body. The three boolean
      // arguments are fixed here, so clients cannot change them.
      getManager().dropStagingRepository( getManager().readProfile( getProfileId( request ) ),
          dto.getData().getStagedRepositoryId(), dto.getData().getDescription(), false, true, false );
    }
    catch ( StagingWorkflowException e )
    {
      // Workflow errors are treated as client mistakes (400); the two branches below treat
      // configuration and I/O errors as server faults (500).
      getLogger().error( "Unable to drop staging repository", e );
      throw StagingResourceException.withCauseAndMessage( Status.CLIENT_ERROR_BAD_REQUEST, e,
          "Cannot drop Staging Repository, invalid workflow progression: " + e.getMessage() );
    }
    catch ( StagingConfigurationException sce )
    {
      getLogger().error( "Unable to drop staging repository", sce );
      throw StagingResourceException.withCauseAndMessage( Status.SERVER_ERROR_INTERNAL, sce,
          "Staging Profile configuration and Nexus configuration out of sync: " + sce.getMessage() );
    }
    catch ( IOException e )
    {
      getLogger().error( "Unable to drop staging repository", e );
      throw StagingResourceException.withCauseAndMessage( Status.SERVER_ERROR_INTERNAL, e,
          "IO Error while attempting to drop staging repository: " + e.getMessage() );
    }
    catch ( AccessDeniedException e )
    {
      getLogger().error( e.getMessage(), e );

      throw StagingResourceException.withCause( Status.CLIENT_ERROR_FORBIDDEN, e );
    }
    catch ( LicensingException e )
    {
      // Licensing failures raised during the drop map to 402, the same as a failed upfront check.
      throw StagingResourceException.withCause( Status.CLIENT_ERROR_PAYMENT_REQUIRED, e );
    }

    // A null return means success with no response entity.
    return null;
  }
}
