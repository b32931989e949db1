/*
 * Stand-in for the older host's repository API: a link item of a repository, pointing at an item
 * (of this or another repository).
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.attributes.Attributes;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultStorageLinkItem
    extends AbstractStorageItem
    implements StorageLinkItem
{
  private final Repository repository;

  private final RepositoryItemUid target;

  private final long modified = System.currentTimeMillis();

  public DefaultStorageLinkItem(final Repository repository, final ResourceStoreRequest request, final boolean canRead,
                                final boolean canWrite, final RepositoryItemUid target)
  {
    super(repository.createUid(request.getRequestPath()), request);
    this.repository = repository;
    this.target = target;
  }

  @Override
  public RepositoryItemUid getTarget() {
    return target;
  }

  @Override
  public long getModified() {
    return modified;
  }

  /**
   * A link keeps no attributes of its own; those of the target count.
   */
  @Override
  public Attributes getRepositoryItemAttributes() {
    return null;
  }

  @Override
  public String getRepositoryId() {
    return repository.getId();
  }

  @Override
  public String getParentPath() {
    String path = getPath();
    int slash = path.lastIndexOf('/');
    return slash <= 0 ? "/" : path.substring(0, slash);
  }

  @Override
  public boolean isContentGenerated() {
    return false;
  }
}
