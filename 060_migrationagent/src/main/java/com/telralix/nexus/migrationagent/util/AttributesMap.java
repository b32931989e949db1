package com.telralix.nexus.migrationagent.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Attributes by name, over a backing map that is serialized as it is.
 */
public class AttributesMap
{
  private final Map<String, Object> backing;

  public AttributesMap(final Map<String, Object> backing) {
    this.backing = checkNotNull(backing);
  }

  public AttributesMap() {
    this(new LinkedHashMap<String, Object>());
  }

  public Map<String, Object> backing() {
    return backing;
  }

  /**
   * Sets the value; a null value removes the attribute. Returns the former value.
   */
  @Nullable
  public Object set(final String key, @Nullable final Object value) {
    checkNotNull(key);
    return value == null ? backing.remove(key) : backing.put(key, value);
  }

  @Override
  public String toString() {
    return backing.toString();
  }
}
