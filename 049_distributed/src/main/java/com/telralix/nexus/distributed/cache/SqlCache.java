/*
 * Stores cache entries in a SQL-backed CacheStore by serialising each key and value to JSON bytes
 * with Jackson and boxing them to Byte[] for the store, then reversing both steps on read. Every
 * entry is filed under this instance's cache name and handed the fixed expiry duration on each
 * write. Serialisation or read failures are logged and swallowed, so get reports a miss and put or
 * remove silently do nothing.
 */
package com.telralix.nexus.distributed.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.distributed.internal.sqlcache.store.CacheStore;

import java.io.IOException;
import java.util.Optional;

import javax.cache.expiry.Duration;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.ArrayUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.cache.NexusCache;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * SQL cache. Maintains the cached data at the underline SQL level. Stored data is valid for the expiration duration
 * (expiryAfter parameter)
 *
 */
public class SqlCache<K, V>
    extends ComponentSupport
    implements NexusCache<K, V>
{

  /**
   * The cache provider
   */
  private final CacheStore cacheStore;

  /**
   * Encapsulated name of the cache
   */
  private final String cacheName;

  /**
   * The duration after which the cached value should be expired
   */
  private final Duration expiryAfter;

  /**
   * Json serialisation tool for cache keys/values
   */
  private final ObjectMapper mapper;

  /**
   * Serialise key class type
   */
  private final Class<K> keyType;

  /**
   * Serialise value class type
   */
  private final Class<V> valueType;

  /**
   * Every argument is required; checkNotNull throws NullPointerException on the first null one.
   */
  public SqlCache(
      final CacheStore cacheStore,
      final String cacheName,
      final Duration expiryAfter,
      final ObjectMapper mapper,
      final Class<K> keyType,
      final Class<V> valueType)
  {
    this.cacheStore = checkNotNull(cacheStore);
    this.cacheName = checkNotNull(cacheName);
    this.expiryAfter = checkNotNull(expiryAfter);
    this.mapper = checkNotNull(mapper);
    this.keyType = checkNotNull(keyType);
    this.valueType = checkNotNull(valueType);
  }

  @Override
  public Optional<V> get(@NotNull final K key) {
    byte[] valueBytes;
    try {
      log.trace("Trying to access cache '{}'", cacheName);
      // Keys match in the store only when their JSON bytes are identical, so get, put and remove
      // must all serialise keys with the same mapper and keyType writer.
      Byte[] keyBytes = ArrayUtils.toObject(mapper.writerFor(keyType).writeValueAsBytes(key));
      Optional<Byte[]> potentiallyValueBytes = cacheStore.get(cacheName, keyBytes);
      if (potentiallyValueBytes.isPresent()) {
        valueBytes = ArrayUtils.toPrimitive(potentiallyValueBytes.get());
        log.trace("The cached value was found using the supplied key. \nKey - {}\nValue - {}",
            keyBytes,
            potentiallyValueBytes);
        // ofNullable turns stored JSON that reads back as null, such as the text null, into an
        // empty result instead of throwing.
        return Optional.ofNullable(mapper.readerFor(valueType).readValue(valueBytes));
      }
      log.trace("The cached value wasn't found using the supplied key. \nKey - {}", keyBytes);
      return Optional.empty();
    }
    catch (IOException e) {
      // Covers failures in both key serialisation and value deserialisation, so a corrupt or
      // incompatible stored value behaves like a cache miss.
      logError("An error occurred during pulling cache item.", e);
      return Optional.empty();
    }
  }

  @Override
  public void put(@NotNull final K key, @NotNull final V value) {
    try {
      Byte[] keyBytes = ArrayUtils.toObject(mapper.writerFor(keyType).writeValueAsBytes(key));
      Byte[] valueBytes = ArrayUtils.toObject(mapper.writerFor(valueType).writeValueAsBytes(value));
      // The expiry is passed with every set, so each write hands the store the full expiryAfter
      // window for this entry.
      cacheStore.set(cacheName, keyBytes, valueBytes, expiryAfter);
    }
    catch (JsonProcessingException e) {
      // Only JSON serialisation failures are caught here; the entry is then simply not stored and
      // the caller sees no error.
      logError("An error occurred during pushing cache item.", e);
    }
  }

  @Override
  public void remove(@NotNull final K key) {
    try {
      Byte[] keyBytes = ArrayUtils.toObject(mapper.writerFor(keyType).writeValueAsBytes(key));
      cacheStore.remove(cacheName, keyBytes);
    }
    catch (JsonProcessingException e) {
      logError("An error occurred during deleting cache item.", e);
    }
  }

  /**
   * No serialisation is involved, so this call cannot take the JSON error path.
   */
  public void removeAll() {
    cacheStore.removeAll(cacheName);
  }

  /**
   * The stack trace is logged only when debug logging is enabled; otherwise a single error line
   * carries just the exception message.
   */
  private void logError(String message, IOException e) {
    if (log.isDebugEnabled()) {
      log.error(message, e);
    }
    else {
      log.error("{}. Cause: {}", message, e.getMessage());
    }
  }
}
