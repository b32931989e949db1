/*
 * Stand-in for the older host's REST layer: base of the server's own Restlet resources.
 */
package org.sonatype.nexus.rest;

import javax.inject.Inject;

import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Status;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.nexus.Nexus;
import org.sonatype.plexus.rest.ReferenceFactory;
import org.sonatype.plexus.rest.resource.AbstractPlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.plexus.rest.resource.error.ErrorMessage;
import org.sonatype.plexus.rest.resource.error.ErrorResponse;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

public abstract class AbstractNexusPlexusResource
    extends AbstractPlexusResource
{
  @Inject
  private ReferenceFactory referenceFactory;

  protected Reference getContextRoot(final Request request) {
    return referenceFactory.getContextRoot(request);
  }

  /**
   * The path relative to the base, the base taken as a folder.
   */
  protected Reference createReference(final Reference base, final String relPart) {
    Reference ref = new Reference(base, relPart);
    String path = ref.getBaseRef().getPath();
    if (path == null || !path.endsWith("/")) {
      ref.getBaseRef().setPath(path == null ? "/" : path + "/");
    }
    return ref.getTargetRef();
  }

  protected Reference createRootReference(final Request request, final String relPart) {
    return createReference(getContextRoot(request), relPart);
  }

  protected ErrorResponse getErrorResponse(final String id, final String msg) {
    ErrorMessage error = new ErrorMessage();
    error.setId(id);
    error.setMsg(msg);
    ErrorResponse response = new ErrorResponse();
    response.addError(error);
    return response;
  }

  /**
   * Answers 400: with the validation errors as the error body for refused settings, with the
   * message otherwise.
   */
  protected void handleConfigurationException(final ConfigurationException e) throws PlexusResourceException {
    ErrorResponse response = new ErrorResponse();
    if (e instanceof InvalidConfigurationException) {
      for (ValidationMessage message : ((InvalidConfigurationException) e).getValidationResponse()
          .getValidationErrors()) {
        response.getErrors().addAll(getErrorResponse(message.getKey(), message.getMessage()).getErrors());
      }
    }
    else {
      response = getErrorResponse("*", e.getMessage());
    }
    throw new PlexusResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Configuration error.", response);
  }

  @Inject
  private RepositoryRegistry repositoryRegistry;

  protected RepositoryRegistry getRepositoryRegistry() {
    return repositoryRegistry;
  }

  @Inject
  private Nexus nexus;

  protected Nexus getNexus() {
    return nexus;
  }

  /**
   * The registry that does not check the current user's rights to the repositories.
   */
  protected RepositoryRegistry getUnprotectedRepositoryRegistry() {
    return repositoryRegistry;
  }

  /**
   * The reference of a child of the resource called: the request's URI with the child's id
   * appended.
   */
  protected Reference createChildReference(final Request request,
                                           final PlexusResource resource, final String childPath)
  {
    Reference base = request.getResourceRef();
    String uri = base.toString();
    int query = uri.indexOf('?');
    if (query >= 0) {
      uri = uri.substring(0, query);
    }
    return createReference(new Reference(uri), childPath);
  }

  /**
   * The reference of the repository's REST resource.
   */
  protected Reference createRepositoryReference(final Request request, final String repositoryId) {
    return createRootReference(request, "service/local/repositories/" + repositoryId);
  }

  /**
   * The address of the client of the call.
   */
  protected String getValidRemoteIPAddress(final Request request) {
    return RemoteIPFinder.findIP(request);
  }

  /**
   * Where clients are sent to download an artifact by its coordinates (given as query).
   */
  protected Reference createRedirectBaseRef(final Request request) {
    return createRootReference(request, "service/local/artifact/maven/redirect");
  }

  /**
   * Whether the call asks for the local content only (the "isLocal" query parameter).
   */
  protected boolean isLocal(final Request request, final String resourceStorePath) {
    for (org.restlet.data.Parameter parameter : request.getResourceRef().getQueryAsForm()) {
      if ("isLocal".equals(parameter.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The URL of the item at the path of the repository's content.
   */
  protected Reference createRepositoryReference(final Request request, final String repositoryId,
                                                final String repositoryPath)
  {
    return createRootReference(request, "content/repositories/" + repositoryId
        + (repositoryPath.startsWith("/") ? repositoryPath : "/" + repositoryPath));
  }
}
