/*
 * POST endpoint that promotes one staged repository of the profile named in the URL path. After a
 * license check, it reads the profile and decides whether the client may choose the promotion
 * target. It then passes the staged repository id, the target (possibly null) and the description
 * to promoteStagingRepository. Failures map to 400 for workflow and rule errors, 500 for
 * configuration and I/O errors, 403 for access denial and 402 for licensing, and success returns
 * no body.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingRuleFailedException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingPromoteRequestDTO;
import com.telralix.nexus.staging.persist.model.CProfile;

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

@Component( role = PlexusResource.class, hint = "StagingWPromotePlexusResource" )
@Path( "/staging/profiles/{profileIdKey}/promote" )
@Produces( { "application/xml", "application/json" } )
@Consumes( { "application/xml", "application/json" } )
public class StagingWPromotePlexusResource extends AbstractStagingProfilePlexusResource
{

  public StagingWPromotePlexusResource()
  {
    // The resource accepts the POST only; reads are disabled.
    setModifiable( true );
    setReadable( false );
  }

  @Override
  public Object getPayloadInstance()
  {
    // Deserialization target for the body, which supplies the staged repository id, an optional
    // target repository id and a description.
    return new StagingPromoteRequestDTO();
  }

  public PathProtectionDescriptor getResourceProtection()
  {
    // Any profile id matches the wildcard; basic authentication and the nexus:stagingpromote
    // permission are required.
    return new PathProtectionDescriptor( "/staging/profiles/*/promote", "authcBasic,perms[nexus:stagingpromote]" );
  }

  public String getResourceUri()
  {
    return "/staging/profiles/{profileIdKey}/promote";
  }

  @POST
  @ResourceMethodSignature(
      input = StagingPromoteRequestDTO.class,
      pathParams = { @PathParam( "profileIdKey" ) }
  )
  public Object post( Context context, Request request, Response response, Object payload )
      throws StagingResourceException
  {
    // The license is checked first, so an invalid license yields 402 before the profile or payload
    // is read.
    if ( !isLicenseValid() )
    {
      throw StagingResourceException.withMessage( Status.CLIENT_ERROR_PAYMENT_REQUIRED,
          "Invalid Nexus License" );
    }

    // Assumes the framework filled the instance returned by getPayloadInstance.
    StagingPromoteRequestDTO dto = (StagingPromoteRequestDTO) payload;

    try
    {
      // The profile must be read before the target decision below, because that decision depends
      // on its configured promotion target.
      CProfile profile = getManager().readProfile( getProfileId( request ) );

      String targetRepositoryId = dto.getData().getTargetRepositoryId();

      // the requested target is only used when the profile has no fixed promotion target
      if ( !"_NONE_".equals( profile.getPromoteTargetRepository() ) )
      {
        // Only the marker "_NONE_" lets the client's target through. If the profile's target is
        // "releases", a client target of "other" is replaced by null; if the profile's target is
        // "_NONE_", "other" is passed on. A null profile target also discards the client value.
        targetRepositoryId = null;
      }

      // Profile, staged repository and description are passed through as given; only the target
      // was adjusted above.
      getManager().promoteStagingRepository( profile, dto.getData().getStagedRepositoryId(), targetRepositoryId,
          dto.getData().getDescription() );
    }
    catch ( StagingWorkflowException e )
    {
      // Workflow errors map to 400; the configuration and I/O branches below map to 500. All three
      // are logged at error level first.
      getLogger().error( "Unable to promote staging repository", e );
      throw StagingResourceException.withCauseAndMessage( Status.CLIENT_ERROR_BAD_REQUEST, e,
          "Cannot promote Staging Repository, invalid workflow progression: " + e.getMessage() );
    }
    catch ( StagingConfigurationException sce )
    {
      getLogger().error( "Unable to promote staging repository", sce );
      throw StagingResourceException.withCauseAndMessage( Status.SERVER_ERROR_INTERNAL, sce,
          "Staging Profile configuration and Nexus configuration out of sync: " + sce.getMessage() );
    }
    catch ( IOException e )
    {
      getLogger().error( "Unable to promote staging repository", e );
      throw StagingResourceException.withCauseAndMessage( Status.SERVER_ERROR_INTERNAL, e,
          "IO Error while attempting to promote staging repository:" + e.getMessage() );
    }
    catch ( AccessDeniedException e )
    {
      // Access denial is logged and returned as 403 with the cause attached.
      getLogger().error( e.getMessage(), e );

      throw StagingResourceException.withCause( Status.CLIENT_ERROR_FORBIDDEN, e );
    }
    catch ( LicensingException e )
    {
      // Licensing failures raised during promotion map to 402, the same as a failed upfront check.
      throw StagingResourceException.withCause( Status.CLIENT_ERROR_PAYMENT_REQUIRED, e );
    }
    catch ( StagingRuleFailedException e )
    {
      // The rule failures are converted into the details of a 400 response; the catch order
      // compiles only because this type does not extend any exception caught above.
      throw new StagingResourceException(
          Status.CLIENT_ERROR_BAD_REQUEST, e, ErrorUtils.stagingRuleFailures( e, getLogger() ) );
    }

    // A null return means success with no response entity.
    return null;
  }

}
