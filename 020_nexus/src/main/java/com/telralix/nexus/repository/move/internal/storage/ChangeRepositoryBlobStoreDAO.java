package com.telralix.nexus.repository.move.internal.storage;

import java.util.List;
import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * The repository moves going on, one per repository (by name).
 */
public interface ChangeRepositoryBlobStoreDAO
    extends DataAccess
{
  List<ChangeRepositoryBlobStoreData> browse();

  Optional<ChangeRepositoryBlobStoreData> read(@Param("name") String name);

  /**
   * The moves from or to the blob store.
   */
  List<ChangeRepositoryBlobStoreData> findByBlobStoreName(@Param("blobStoreName") String blobStoreName);

  void create(ChangeRepositoryBlobStoreData data);

  boolean delete(@Param("name") String name);
}
