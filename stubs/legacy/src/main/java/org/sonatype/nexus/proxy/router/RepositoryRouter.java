/*
 * Stand-in for the older host's repository API: resolves paths across repositories.
 */
package org.sonatype.nexus.proxy.router;

import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;

public interface RepositoryRouter
{
  /**
   * The item the link points at.
   */
  StorageItem dereferenceLink(StorageLinkItem link) throws AccessDeniedException, ItemNotFoundException;
}
