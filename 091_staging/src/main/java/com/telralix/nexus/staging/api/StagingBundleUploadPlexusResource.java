/*
 * Accepts staging bundle uploads by PUT or POST at /staging/bundle_upload and answers with the
 * content URLs of the staging repositories each bundle was stored into. Every uploaded file item
 * goes to the StagingBundleManager together with the caller's user id, remote IP and user agent.
 * The RepositoryURLBuilder turns the returned repository ids into URLs. When an upload fails, an
 * HTML failure response is built. handleException maps staging exceptions to HTTP statuses, and
 * for rule failures it reads an XStream that upload stored in the response attributes beforehand.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.ProfileSelectionException;
import com.telralix.nexus.staging.StagingBundleException;
import com.telralix.nexus.staging.StagingBundleManager;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingRuleFailedException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.BundleUploadResponse;
import com.telralix.nexus.staging.api.dto.StagingRuleFailuresDTO;
import com.thoughtworks.xstream.XStream;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

import org.apache.commons.fileupload.FileItem;
import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.rest.RemoteIPFinder;
import org.sonatype.nexus.rest.RepositoryURLBuilder;
import org.sonatype.nexus.rest.artifact.AbstractArtifactPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

@Component(role = PlexusResource.class, hint = "StagingBundleUploadPlexusResource")
@Path("/staging/bundle_upload")
@Consumes("*/*")
public class StagingBundleUploadPlexusResource
    extends AbstractArtifactPlexusResource
{

  /**
   * Response attribute key under which upload stores the JSON XStream for handleException to read
   * back.
   */
  public static final String CONTEXT_KEY_XSTREAM = "StagingBundleUploadPlexusResource.xstream";

  @Requirement
  private StagingBundleManager stagingBundleManager;

  @Requirement
  private RepositoryURLBuilder repositoryURLBuilder;

  public StagingBundleUploadPlexusResource()
  {
    // The resource takes uploads but is not readable, so it serves no content of its own.
    setReadable(false);
    setModifiable(true);
  }

  public List<Variant> getVariants() {
    return Collections.singletonList(new Variant(MediaType.TEXT_HTML));
  }

  public boolean acceptsUpload() {
    return true;
  }

  public Object getPayloadInstance() {
    // There is no payload object, because the body arrives as file items handed to upload.
    return null;
  }

  public PathProtectionDescriptor getResourceProtection() {
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:stagingbundleupload]");
  }

  public String getResourceUri() {
    return "/staging/bundle_upload";
  }

  @PUT
  @ResourceMethodSignature
  public Object uploadPut(final Context context, final Request request, final Response response, List<FileItem> files)
      throws ResourceException
  {
    // PUT behaves exactly like POST by delegating to upload.
    return upload(context, request, response, files);
  }

  @Override
  @POST
  @ResourceMethodSignature
  public Object upload(final Context context, final Request request, final Response response, List<FileItem> files)
      throws PlexusResourceException
  {
    try {
      BundleUploadResponse resp = new BundleUploadResponse();
      // Each file item is stored separately, and the repository ids from all of them are collected
      // into one response. For example, two items yielding {a} and {b, c} give three URLs; an
      // empty list returns an empty response.
      for (FileItem item : files) {
        Set<String> repositoryIds = stagingBundleManager.storeBundle(
                item,
                RequestUtils.extractUserId(request),
                RemoteIPFinder.findIP(request),
                request.getClientInfo().getAgent()
        );
        for (String repositoryId : repositoryIds) {
          resp.addRepositoryUris(repositoryURLBuilder.getRepositoryContentUrl(repositoryId));
        }
      }

      return resp;
    }
    catch (Exception t) {
      // keep the JSON XStream around so rule failures can be serialized in handleException
      response.getAttributes().put(CONTEXT_KEY_XSTREAM, context.getAttributes().get("plexus.xstream.json"));
      // Any exception from any item, runtime ones included, stops the loop. The URLs gathered so
      // far are discarded and the exception is handed to the failure response builder.
      return buildUploadFailedHtmlResponse(t, request, response);
    }
  }

  @Override
  protected void handleException(final Request request, final Response res, final Throwable t)
      throws ResourceException
  {

    // Bundle, profile selection, workflow and licensing problems are treated as client errors
    // (400). Each is logged at debug with its stack trace and rethrown with the original message
    // and cause.
    if (t instanceof StagingBundleException) {
      getLogger().debug(t.getMessage(), t);
      throw new ResourceException(
          Status.CLIENT_ERROR_BAD_REQUEST,
          t.getMessage(),
          t
      );
    }
    else if (t instanceof ProfileSelectionException) {
      getLogger().debug(t.getMessage(), t);
      throw new ResourceException(
          Status.CLIENT_ERROR_BAD_REQUEST,
          t.getMessage(),
          t
      );
    }
    else if (t instanceof StagingWorkflowException) {
      getLogger().debug(t.getMessage(), t);
      throw new ResourceException(
          Status.CLIENT_ERROR_BAD_REQUEST,
          t.getMessage(),
          t
      );
    }
    else if (t instanceof LicensingException) {
      getLogger().debug(t.getMessage(), t);
      throw new ResourceException(
          Status.CLIENT_ERROR_BAD_REQUEST,
          t.getMessage(),
          t
      );
    }
    else if (t instanceof StagingConfigurationException) {
      // Configuration problems are the only case here mapped to a server error (500).
      getLogger().debug(t.getMessage(), t);
      throw new ResourceException(
          Status.SERVER_ERROR_INTERNAL,
          t.getMessage(),
          t
      );
    }
    else if (t instanceof StagingRuleFailedException) {
      // Rule failures become a 400 whose message is the failures DTO serialized with the XStream
      // that upload stored, so the client gets per-rule messages rather than only the exception
      // text.
      final StagingRuleFailuresDTO data = ErrorUtils.stagingRuleFailures((StagingRuleFailedException) t, getLogger());

      final XStream xstream = (XStream) res.getAttributes().get(
          StagingBundleUploadPlexusResource.CONTEXT_KEY_XSTREAM);

      throw new ResourceException(
          Status.CLIENT_ERROR_BAD_REQUEST,
          xstream.toXML(data),
          t
      );
    }
    // Reached only when no branch above matched, since each branch throws; any other throwable
    // gets the inherited handling.
    super.handleException(request, res, t);
  }
}
