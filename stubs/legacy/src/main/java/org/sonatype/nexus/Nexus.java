/*
 * Stand-in for the older host's core: the server's repositories and their templates.
 */
package org.sonatype.nexus;

import java.io.IOException;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.templates.NoSuchTemplateIdException;
import org.sonatype.nexus.templates.repository.RepositoryTemplate;

public interface Nexus
{
  RepositoryTemplate getRepositoryTemplateById(String id) throws NoSuchTemplateIdException;

  /**
   * Removes the repository; with force, also one that groups or other settings still name.
   */
  void deleteRepository(String id, boolean force)
      throws NoSuchRepositoryException, AccessDeniedException, ConfigurationException, IOException;

  /**
   * The item the link points at.
   */
  org.sonatype.nexus.proxy.item.StorageItem dereferenceLinkItem(org.sonatype.nexus.proxy.item.StorageLinkItem item)
      throws org.sonatype.nexus.proxy.ItemNotFoundException, AccessDeniedException,
      org.sonatype.nexus.proxy.IllegalOperationException, IOException;
}
