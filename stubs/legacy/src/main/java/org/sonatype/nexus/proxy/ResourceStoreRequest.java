/*
 * Stand-in for the older host's repository API: a request for the item at a path.
 */
package org.sonatype.nexus.proxy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.sonatype.nexus.proxy.item.StorageItem;

public class ResourceStoreRequest
{
  private String requestPath;

  public ResourceStoreRequest(final String requestPath) {
    this.requestPath = requestPath;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public void setRequestPath(final String requestPath) {
    this.requestPath = requestPath;
  }

  public void setRequestLocalOnly(final boolean requestLocalOnly) {
    this.requestLocalOnly = requestLocalOnly;
  }

  /**
   * The URL the request came in on, kept in the request context.
   */
  public void setRequestUrl(final String url) {
    requestContext.setRequestUrl(url);
  }

  public void setRequestAppRootUrl(final String url) {
    requestContext.setRequestAppRootUrl(url);
  }

  private boolean requestLocalOnly;

  private boolean requestRemoteOnly;

  private final RequestContext requestContext = new RequestContext();

  private final List<String> processedRepositories = new ArrayList<>();

  public ResourceStoreRequest(final String requestPath, final boolean localOnly) {
    this(requestPath, localOnly, false);
  }

  public ResourceStoreRequest(final String requestPath, final boolean localOnly, final boolean remoteOnly) {
    this(requestPath);
    this.requestLocalOnly = localOnly;
    this.requestRemoteOnly = remoteOnly;
  }

  /**
   * A request for the path of the item, carrying the context of the request the item came from.
   */
  public ResourceStoreRequest(final StorageItem item) {
    this(item.getPath());
    if (item.getResourceStoreRequest() != null) {
      requestContext.setParentContext(item.getResourceStoreRequest().getRequestContext());
    }
  }

  /**
   * Served from local storage only, never fetched from a remote.
   */
  public boolean isRequestLocalOnly() {
    return requestLocalOnly;
  }

  public boolean isRequestRemoteOnly() {
    return requestRemoteOnly;
  }

  public RequestContext getRequestContext() {
    return requestContext;
  }

  /**
   * The ids of the repositories this request already went through (to stop loops among groups).
   */
  public List<String> getProcessedRepositories() {
    return processedRepositories;
  }

  public void addProcessedRepository(final String repositoryId) {
    processedRepositories.add(repositoryId);
  }

  public void setRequestRemoteOnly(final boolean requestRemoteOnly) {
    this.requestRemoteOnly = requestRemoteOnly;
  }

  private final Deque<String> pathStack = new ArrayDeque<>();

  /**
   * Makes the path the request's path, keeping the former one to return to.
   */
  public void pushRequestPath(final String path) {
    pathStack.push(requestPath);
    requestPath = path;
  }
}
