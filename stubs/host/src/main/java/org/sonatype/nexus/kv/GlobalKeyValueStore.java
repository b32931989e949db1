/*
 * Stand-in for the host's global key-value store, held in memory and kept in the document store.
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

  private final Map<String, ValueType> types = new ConcurrentHashMap<>();

  /** Values of type OBJECT, kept as they were set. */
  private final Map<String, Object> objects = new ConcurrentHashMap<>();

  public Optional<String> getString(final String key) {
    return Optional.ofNullable(values.get(key));
  }

  public void setString(final String key, final String value) {
    values.put(key, value);
    keep(key);
  }

  public void removeKey(final String key) {
    values.remove(key);
    objects.remove(key);
    keep(key);
  }

  /**
   * The key's value with its type (a value set as a string reads as CHARACTER).
   */
  public Optional<NexusKeyValue> getKey(final String key) {
    return getString(key).map(value -> new NexusKeyValue(key, types.getOrDefault(key, ValueType.CHARACTER),
        objects.getOrDefault(key, value)));
  }

  /**
   * Sets the key's value, kept as its text (read back with getString too).
   */
  public void setKey(final NexusKeyValue keyValue) {
    values.put(keyValue.key(), String.valueOf(keyValue.value()));
    types.put(keyValue.key(), keyValue.type());
    if (keyValue.type() == ValueType.OBJECT && keyValue.value() != null) {
      objects.put(keyValue.key(), keyValue.value());
    }
    else {
      objects.remove(keyValue.key());
    }
    keep(keyValue.key());
  }

  public Optional<Boolean> getBoolean(final String key) {
    return getString(key).map(Boolean::valueOf);
  }

  public void setBoolean(final String key, final boolean value) {
    setString(key, String.valueOf(value));
  }

  private static final String KIND = "kv";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept keys.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    documents.browse(KIND, NexusKeyValue.class).forEach((key, kept) -> {
      values.put(key, String.valueOf(kept.value()));
      if (kept.type() != null) {
        types.put(key, kept.type());
      }
      if (kept.type() == ValueType.OBJECT && kept.value() != null) {
        objects.put(key, kept.value());
      }
    });
    this.documents = documents;
  }

  private synchronized void keep(final String key) {
    if (documents == null) {
      return;
    }
    if (values.containsKey(key)) {
      documents.save(KIND, key, new NexusKeyValue(key, types.get(key), objects.getOrDefault(key, values.get(key))));
    }
    else {
      documents.delete(KIND, key);
    }
  }
}
