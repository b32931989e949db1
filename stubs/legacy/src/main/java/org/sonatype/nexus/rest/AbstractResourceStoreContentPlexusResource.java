/*
 * Stand-in for the older host's REST layer: base of the resources that serve repository items.
 * The host looks the store up with getResourceStore, the path with parsePathFromUri, and hands the
 * item found there to renderItem.
 */
package org.sonatype.nexus.rest;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.router.RepositoryRouter;

public abstract class AbstractResourceStoreContentPlexusResource
    extends AbstractNexusPlexusResource
{
  @Inject
  private RepositoryRouter repositoryRouter;

  @Inject
  private RepositoryRegistry unprotectedRepositoryRegistry;

  private boolean requireStrictChecking = true;

  protected RepositoryRouter getRepositoryRouter() {
    return repositoryRouter;
  }

  protected RepositoryRegistry getUnprotectedRepositoryRegistry() {
    return unprotectedRepositoryRegistry;
  }

  public boolean isRequireStrictChecking() {
    return requireStrictChecking;
  }

  public void setRequireStrictChecking(final boolean requireStrictChecking) {
    this.requireStrictChecking = requireStrictChecking;
  }

  /**
   * The item path of the remaining part of the URI: query dropped, decoded, starting with "/".
   */
  protected String parsePathFromUri(final String parsedPath) {
    String path = parsedPath.contains("?") ? parsedPath.substring(0, parsedPath.indexOf('?')) : parsedPath;
    path = URLDecoder.decode(path, StandardCharsets.UTF_8);
    return path.startsWith("/") ? path : "/" + path;
  }

  protected abstract ResourceStore getResourceStore(Request request)
      throws NoSuchResourceStoreException, ResourceException;

  /**
   * The answer for the item; by default the item itself, which the host writes out (a file's
   * content, a collection's listing).
   */
  protected Object renderItem(Context context, Request request, Response response, Variant variant,
                              ResourceStore store, StorageItem item)
      throws IOException, AccessDeniedException, NoSuchResourceStoreException, IllegalOperationException,
      ItemNotFoundException, ResourceException
  {
    return item;
  }

  /**
   * Answers the failure with its status: 404 for a missing item or store, 403 for denied access,
   * 400 for an operation not allowed, 500 otherwise.
   */
  protected void handleException(final Request request, final Response response, final Exception e) {
    Status status;
    if (e instanceof ResourceException) {
      status = ((ResourceException) e).getStatus();
    }
    else if (e instanceof ItemNotFoundException || e instanceof NoSuchResourceStoreException) {
      status = Status.CLIENT_ERROR_NOT_FOUND;
    }
    else if (e instanceof AccessDeniedException) {
      status = Status.CLIENT_ERROR_FORBIDDEN;
    }
    else if (e instanceof IllegalOperationException) {
      status = Status.CLIENT_ERROR_BAD_REQUEST;
    }
    else {
      status = Status.SERVER_ERROR_INTERNAL;
      getLogger().warn("Failed to serve {}", request.getResourceRef(), e);
    }
    response.setStatus(status, e.getMessage());
  }

  /**
   * The item path the call targets.
   */
  protected String getResourceStorePath(final Request request) {
    return parsePathFromUri(request.getResourceRef().getRemainingPart());
  }

  /**
   * A request for the item the call targets, carrying who asks, from where and over which URL.
   */
  protected ResourceStoreRequest getResourceStoreRequest(final Request request) {
    ResourceStoreRequest result = new ResourceStoreRequest(getResourceStorePath(request));
    result.getRequestContext().put("request.address", request.getClientInfo().getAddress());
    if (request.getChallengeResponse() != null) {
      result.getRequestContext().put("request.user", request.getChallengeResponse().getIdentifier());
    }
    result.getRequestContext().setRequestUrl(request.getOriginalRef().toString());
    return result;
  }

  /**
   * Answers a denied access: 401 (asking for credentials) when the caller did not sign in, 403
   * otherwise.
   */
  public static void challengeIfNeeded(final Request request, final Response response,
                                       final AccessDeniedException e)
  {
    response.setStatus(request.getChallengeResponse() == null ? Status.CLIENT_ERROR_UNAUTHORIZED
        : Status.CLIENT_ERROR_FORBIDDEN, e.getMessage());
  }
}
