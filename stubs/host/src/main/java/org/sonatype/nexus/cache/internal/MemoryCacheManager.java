/*
 * Stand-in for the host's cache manager: named caches in memory, whose entries expire the given time after they
 * were written (an eternal duration never).
 */
package org.sonatype.nexus.cache.internal;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.cache.expiry.Duration;

import org.sonatype.nexus.cache.CacheManager;
import org.sonatype.nexus.cache.NexusCache;
import org.springframework.stereotype.Component;

@Component
public class MemoryCacheManager<K, V>
    implements CacheManager<K, V>
{
  private final Map<String, NexusCache<K, V>> caches = new ConcurrentHashMap<>();

  @Override
  public NexusCache<K, V> getCache(
      final String name,
      final Class<K> keyType,
      final Class<V> valueType,
      final Duration expireAfterWrite)
  {
    return caches.computeIfAbsent(name, n -> new ExpiringCache<>(
        expireAfterWrite.isEternal() ? Long.MAX_VALUE : expireAfterWrite.getTimeUnit().toMillis(
            expireAfterWrite.getDurationAmount())));
  }

  private static class ExpiringCache<K, V>
      implements NexusCache<K, V>
  {
    private record Entry<V>(V value, long written) { }

    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    private final long lifetime;

    ExpiringCache(final long lifetime) {
      this.lifetime = lifetime;
    }

    @Override
    public Optional<V> get(final K key) {
      Entry<V> entry = entries.get(key);
      if (entry == null || System.currentTimeMillis() - entry.written() >= lifetime) {
        return Optional.empty();
      }
      return Optional.of(entry.value());
    }

    @Override
    public void put(final K key, final V value) {
      entries.put(key, new Entry<>(value, System.currentTimeMillis()));
    }

    @Override
    public void remove(final K key) {
      entries.remove(key);
    }
  }
}
