package com.telralix.nexus.migrationagent.repository;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * A stored item of a repository could not be read for migration.
 */
public class StorageItemMigrationException
    extends Exception
{
  public StorageItemMigrationException(final Repository repository, final ResourceStoreRequest request,
                                       final Throwable cause)
  {
    super("Unable to read " + request.getRequestPath() + " of repository " + repository.getId(), cause);
  }
}
