/*
 * POST endpoint that finishes (closes) one staged repository of the profile named in the URL path.
 * After a license check, it reads the profile through the manager and passes the staged repository
 * id and description from the request DTO to closeStaging. Workflow, configuration, I/O, access
 * and licensing failures become StagingResourceExceptions with 400, 500, 500, 403 and 402
 * statuses. Rule failures also become 400 but carry per-rule details, and success returns no body.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingRuleFailedException;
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

@Component( role = PlexusResource.class, hint = "StagingWFinishPlexusResource" )
@Path( "/staging/profiles/{profileIdKey}/finish" )
@Produces( { "application/xml", "application/json" } )
@Consumes( { "application/xml", "application/json" } )
public class StagingWFinishPlexusResource extends AbstractStagingProfilePlexusResource
{

  public StagingWFinishPlexusResource()
  {
    // The resource accepts the POST only; reads are disabled.
    setModifiable( true );
    setReadable( false );
  }

  @Override
  public Object getPayloadInstance()
  {
    // The same promote-request DTO is used here, even though finishing only reads the repository
    // id and description.
    return new StagingPromoteRequestDTO();
  }

  public PathProtectionDescriptor getResourceProtection()
  {
    // Any profile id matches the wildcard; basic authentication and the nexus:stagingfinish
    // permission are required.
    return new PathProtectionDescriptor( "/staging/profiles/*/finish", "authcBasic,perms[nexus:stagingfinish]" );
  }

  public String getResourceUri()
  {
    return "/staging/profiles/{profileIdKey}/finish";
  }

  @POST
  @ResourceMethodSignature(
      input = StagingPromoteRequestDTO.class,
      pathParams = { @PathParam( "profileIdKey" ) }
  )
  public Object post( Context context, Request request, Response response, Object payload )
      throws StagingResourceException
  {
    // Checked before the payload is touched, so an invalid license always yields 402.
    if ( !isLicenseValid() )
    {
      throw StagingResourceException.withMessage( Status.CLIENT_ERROR_PAYMENT_REQUIRED,
          "Invalid Nexus License" );
    }

    // Assumes the framework deserialized the body into the instance returned by
    // getPayloadInstance.
    StagingPromoteRequestDTO dto = (StagingPromoteRequestDTO) payload;

    try
    {
      // The profile is resolved from the profileIdKey path value before closing, so a bad profile
      // id fails inside this try block.
      getManager().closeStaging( getManager().readProfile( getProfileId( request ) ),
          dto.getData().getStagedRepositoryId(), dto.getData().getDescription() );
    }
    catch ( StagingWorkflowException e )
    {
      // Workflow errors count as client mistakes (400); configuration and I/O errors below count
      // as server faults (500).
      getLogger().error( "Unable to finish staging repository", e );
      throw StagingResourceException.withCauseAndMessage( Status.CLIENT_ERROR_BAD_REQUEST, e,
          "Cannot finish Staging Repository, invalid workflow progression: " + e.getMessage() );
    }
    catch ( StagingConfigurationException sce )
    {
      getLogger().error( "Unable to finish staging repository", sce );
      throw StagingResourceException.withCauseAndMessage( Status.SERVER_ERROR_INTERNAL, sce,
          "Staging Profile configuration and Nexus configuration out of sync: " + sce.getMessage() );
    }
    catch ( IOException e )
    {
      getLogger().error( "Unable to finish staging repository", e );
      throw StagingResourceException.withCauseAndMessage( Status.SERVER_ERROR_INTERNAL, e,
          "IO Error while attempting to finish staging repository: " + e.getMessage() );
    }
    catch ( AccessDeniedException e )
    {
      // Access denial is logged at error level and returned as 403 with the cause attached.
      getLogger().error( e.getMessage(), e );

      throw StagingResourceException.withCause( Status.CLIENT_ERROR_FORBIDDEN, e );
    }
    catch ( LicensingException e )
    {
      throw StagingResourceException.withCause( Status.CLIENT_ERROR_PAYMENT_REQUIRED, e );
    }
    catch ( StagingRuleFailedException e )
    {
      // Java rejects a catch clause placed after one for its superclass, so
      // StagingRuleFailedException is not a subtype of any exception caught above. ErrorUtils
      // converts its rule failures into the error details of the 400 response.
      throw new StagingResourceException(
          Status.CLIENT_ERROR_BAD_REQUEST, e, ErrorUtils.stagingRuleFailures( e, getLogger() ) );
    }

    // A null return means success with no response entity.
    return null;
  }

}
