/*
 * Stand-in for the host's cache API: a named cache of values.
 */
package org.sonatype.nexus.cache;

import java.util.Optional;

public interface NexusCache<K, V>
{
  Optional<V> get(K key);

  void put(K key, V value);

  void remove(K key);
}
