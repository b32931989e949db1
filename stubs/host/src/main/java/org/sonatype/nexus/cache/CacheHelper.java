/*
 * Stand-in for the host's cache helper: JCache caches of the server's cache provider (Caffeine's), made on first
 * use with the given expiry.
 */
package org.sonatype.nexus.cache;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.Factory;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.ExpiryPolicy;

import org.springframework.stereotype.Component;

@Component
public class CacheHelper
{
  private CacheManager cacheManager;

  private synchronized CacheManager cacheManager() {
    if (cacheManager == null) {
      cacheManager = Caching.getCachingProvider(getClass().getClassLoader()).getCacheManager();
    }
    return cacheManager;
  }

  /**
   * The cache of the name, made with the expiry when it does not exist yet.
   */
  public synchronized <K, V> Cache<K, V> maybeCreateCache(final String name, final Factory<? extends ExpiryPolicy> expiry) {
    Cache<K, V> cache = cacheManager().getCache(name);
    if (cache == null) {
      MutableConfiguration<K, V> configuration = new MutableConfiguration<K, V>().setExpiryPolicyFactory(expiry)
          .setStoreByValue(false);
      cache = cacheManager().createCache(name, configuration);
    }
    return cache;
  }
}
