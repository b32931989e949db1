/*
 * Stand-in for the older host's scheduler: the settings of a task, as strings by key.
 */
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;

public class TaskConfiguration
{
  private final Map<String, String> values = new HashMap<>();

  public String getString(final String key) {
    return values.get(key);
  }

  public void setString(final String key, final String value) {
    values.put(key, value);
  }

  public boolean getBoolean(final String key, final boolean defaultValue) {
    String value = values.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public void setBoolean(final String key, final boolean value) {
    values.put(key, String.valueOf(value));
  }
}
