/*
 * Stand-in for the host's global key-value store, held in memory.
 */
package org.sonatype.nexus.kv;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class GlobalKeyValueStore
{
  private final Map<String, String> values = new ConcurrentHashMap<>();

  public Optional<String> getString(final String key) {
    return Optional.ofNullable(values.get(key));
  }

  public void setString(final String key, final String value) {
    values.put(key, value);
  }

  public void removeKey(final String key) {
    values.remove(key);
  }
}
