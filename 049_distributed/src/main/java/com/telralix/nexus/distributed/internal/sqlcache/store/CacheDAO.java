package com.telralix.nexus.distributed.internal.sqlcache.store;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * Entries of the distributed cache (table {@code distributed_cache}): key and value bytes of a named cache, kept
 * until their expiration date.
 */
public interface CacheDAO
    extends DataAccess
{
  Optional<byte[]> get(@Param("name") String name, @Param("key") byte[] key, @Param("now") OffsetDateTime now);

  int insert(
      @Param("name") String name,
      @Param("key") byte[] key,
      @Param("value") byte[] value,
      @Param("expirationDate") OffsetDateTime expirationDate);

  int update(
      @Param("name") String name,
      @Param("key") byte[] key,
      @Param("value") byte[] value,
      @Param("expirationDate") OffsetDateTime expirationDate);

  int remove(@Param("name") String name, @Param("key") byte[] key);

  int removeAll(@Param("name") String name);

  int removeStale(@Param("now") OffsetDateTime now);
}
