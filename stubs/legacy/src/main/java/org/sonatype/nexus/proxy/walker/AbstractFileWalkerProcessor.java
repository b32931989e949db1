/*
 * Stand-in for the older host's repository API: a walk processor that works on files only.
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public abstract class AbstractFileWalkerProcessor
    implements WalkerProcessor
{
  @Override
  public final void processItem(final WalkerContext context, final StorageItem item) throws Exception {
    if (item instanceof StorageFileItem) {
      processFileItem(context, (StorageFileItem) item);
    }
  }

  protected abstract void processFileItem(WalkerContext context, StorageFileItem item) throws Exception;

  private boolean active = true;

  /**
   * An inactive processor is skipped by the walk.
   */
  public boolean isActive() {
    return active;
  }

  public void setActive(final boolean active) {
    this.active = active;
  }
}
