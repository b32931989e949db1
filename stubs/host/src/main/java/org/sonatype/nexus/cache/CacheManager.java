/*
 * Stand-in for the host's cache API: makes named caches whose entries expire the given time after they were
 * written (the host's own one keeps them in memory, see internal.MemoryCacheManager).
 */
package org.sonatype.nexus.cache;

import javax.cache.expiry.Duration;

public interface CacheManager<K, V>
{
  NexusCache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType, Duration expireAfterWrite);
}
