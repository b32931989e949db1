/*
 * Stand-in for the older host's repository API: base of the items a repository stores.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.RequestContext;
import org.sonatype.nexus.proxy.ResourceStoreRequest;

/**
 * Keeps the uid, the request and the two timestamps in plain fields. The item context starts as a
 * copy of the request's context values, and both path and name are read from the request.
 */
public abstract class AbstractStorageItem
    implements StorageItem
{
  private RepositoryItemUid repositoryItemUid;

  private ResourceStoreRequest resourceStoreRequest;

  private final RequestContext itemContext = new RequestContext();

  private long lastRequested;

  private long remoteChecked;

  protected AbstractStorageItem(final RepositoryItemUid repositoryItemUid,
                                final ResourceStoreRequest resourceStoreRequest)
  {
    this.repositoryItemUid = repositoryItemUid;
    this.resourceStoreRequest = resourceStoreRequest;
    if (resourceStoreRequest != null) {
      itemContext.putAll(resourceStoreRequest.getRequestContext());
    }
  }

  @Override
  public void setRepositoryItemUid(final RepositoryItemUid repositoryItemUid) {
    this.repositoryItemUid = repositoryItemUid;
  }

  public void setResourceStoreRequest(final ResourceStoreRequest resourceStoreRequest) {
    this.resourceStoreRequest = resourceStoreRequest;
  }

  /**
   * The values of the request the item was made for, kept with the item.
   */
  @Override
  public RequestContext getItemContext() {
    return itemContext;
  }

  @Override
  public long getLastRequested() {
    return lastRequested;
  }

  public void setLastRequested(final long lastRequested) {
    this.lastRequested = lastRequested;
  }

  @Override
  public long getRemoteChecked() {
    return remoteChecked;
  }

  public void setRemoteChecked(final long remoteChecked) {
    this.remoteChecked = remoteChecked;
  }

  @Override
  public RepositoryItemUid getRepositoryItemUid() {
    return repositoryItemUid;
  }

  @Override
  public ResourceStoreRequest getResourceStoreRequest() {
    return resourceStoreRequest;
  }

  @Override
  public String getPath() {
    return resourceStoreRequest.getRequestPath();
  }

  @Override
  public String getName() {
    // Takes what follows the last slash, so "/a/b.jar" gives "b.jar" and a path with no slash is
    // returned whole.
    return getPath().substring(getPath().lastIndexOf('/') + 1);
  }
}
