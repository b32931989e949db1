/*
 * Stand-in for the host's repository move API: the repository moves going on.
 */
package org.sonatype.nexus.repository.move;

import java.util.List;

public interface ChangeRepositoryBlobStoreStore
{
  List<ChangeRepositoryBlobStoreConfiguration> list();

  /**
   * The move of the repository, null when it is not being moved.
   */
  ChangeRepositoryBlobStoreConfiguration findByRepositoryName(String repositoryName);

  /**
   * The moves from or to the blob store.
   */
  List<ChangeRepositoryBlobStoreConfiguration> findByBlobStoreName(String blobStoreName);
}
