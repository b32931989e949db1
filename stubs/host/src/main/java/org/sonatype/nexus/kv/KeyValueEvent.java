/*
 * Stand-in for the host's key-value store: the event of a key set (or removed, null value).
 */
package org.sonatype.nexus.kv;

import javax.annotation.Nullable;

public class KeyValueEvent
{
  private final String key;

  private final Object value;

  public KeyValueEvent(final String key, @Nullable final Object value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  @Nullable
  public Object getValue() {
    return value;
  }
}
