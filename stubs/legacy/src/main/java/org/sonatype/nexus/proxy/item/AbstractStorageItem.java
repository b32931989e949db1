/*
 * Stand-in for the older host's repository API: base of the items a repository stores.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.ResourceStoreRequest;

public abstract class AbstractStorageItem
    implements StorageItem
{
  private final RepositoryItemUid repositoryItemUid;

  private final ResourceStoreRequest resourceStoreRequest;

  protected AbstractStorageItem(final RepositoryItemUid repositoryItemUid,
                                final ResourceStoreRequest resourceStoreRequest)
  {
    this.repositoryItemUid = repositoryItemUid;
    this.resourceStoreRequest = resourceStoreRequest;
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
    return getPath().substring(getPath().lastIndexOf('/') + 1);
  }
}
