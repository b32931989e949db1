package com.telralix.nexus.distributed.internal.sqlcache.store;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.util.Optional;

import javax.cache.expiry.Duration;

import org.apache.commons.lang3.ArrayUtils;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.stereotype.Component;

/**
 * The distributed cache's entries in the data store, shared by the nodes of a cluster. An entry past its
 * expiration date is no longer found and is removed by {@link #removeStale()}.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
public class CacheStore
    extends ConfigStoreSupport<CacheDAO>
{
  @Inject
  public CacheStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Transactional
  public Optional<Byte[]> get(final String cacheName, final Byte[] key) {
    return dao().get(cacheName, ArrayUtils.toPrimitive(key), OffsetDateTime.now()).map(ArrayUtils::toObject);
  }

  /**
   * Puts the value under the key, to expire the duration from now (an eternal duration never).
   */
  @Transactional
  public void set(final String cacheName, final Byte[] key, final Byte[] value, final Duration expiryAfter) {
    OffsetDateTime expirationDate = expiryAfter.isEternal() ? null
        : OffsetDateTime.now().plusNanos(expiryAfter.getTimeUnit().toNanos(expiryAfter.getDurationAmount()));
    byte[] keyBytes = ArrayUtils.toPrimitive(key);
    byte[] valueBytes = ArrayUtils.toPrimitive(value);
    if (dao().update(cacheName, keyBytes, valueBytes, expirationDate) == 0) {
      dao().insert(cacheName, keyBytes, valueBytes, expirationDate);
    }
  }

  @Transactional
  public void remove(final String cacheName, final Byte[] key) {
    dao().remove(cacheName, ArrayUtils.toPrimitive(key));
  }

  @Transactional
  public void removeAll(final String cacheName) {
    dao().removeAll(cacheName);
  }

  @Transactional
  public void removeStale() {
    int removed = dao().removeStale(OffsetDateTime.now());
    log.debug("Removed {} stale cache entries", removed);
  }
}
