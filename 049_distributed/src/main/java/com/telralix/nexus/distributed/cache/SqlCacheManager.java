/*
 * Acts as the primary CacheManager when the SQL cache property is true on the pro and cloud
 * editions. It builds SqlCache views that share one CacheStore and one ObjectMapper, and it can
 * clear a named cache in the store.
 */
package com.telralix.nexus.distributed.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.sqlcache.store.CacheStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.cache.expiry.Duration;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.cache.CacheManager;
import org.sonatype.nexus.cache.NexusCache;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@Primary
@ConditionalOnProperty(name = "nexus.datastore.sql.cache.enabled", havingValue = "true")
public class SqlCacheManager<K, V>
    extends ComponentSupport
    implements CacheManager<K, V>
{

  private final CacheStore store;

  private final ObjectMapper mapper;

  @Inject
  public SqlCacheManager(final CacheStore store, final ObjectMapper mapper) {
    this.store = checkNotNull(store);
    this.mapper = checkNotNull(mapper);
  }

  @Override
  public NexusCache<K, V> getCache(final String cacheName, final Class<K> keyType,
                                   final Class<V> valueType, final Duration expiryAfter) {
    log.debug("Creating the {} cache with expiry duration: {}", cacheName, expiryAfter);
    // A new SqlCache is built on every call and none is kept, so two calls with the same name see
    // the same data only because both address the shared store under that name.
    return new SqlCache<>(store, cacheName, expiryAfter, mapper, keyType, valueType);
  }

  /**
   * This clears the stored entries for the name; SqlCache objects already handed out keep working
   * against the now empty name.
   */
  public void destroyCache(final String cacheName) {
    store.removeAll(cacheName);
  }
}
