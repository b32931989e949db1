package com.telralix.nexus.migrationagent.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes stored under a key of a parent map; may hold nested attribute maps itself.
 */
public class NestedAttributesMap
    extends AttributesMap
{
  private final String key;

  public NestedAttributesMap(final String key, final Map<String, Object> backing) {
    super(backing);
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  /**
   * The nested map under the key, made when absent.
   */
  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String key) {
    return new NestedAttributesMap(key,
        (Map<String, Object>) backing().computeIfAbsent(key, k -> new LinkedHashMap<String, Object>()));
  }
}
