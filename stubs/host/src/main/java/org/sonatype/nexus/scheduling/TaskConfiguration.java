/*
 * Stand-in for the host's scheduler API: a task's settings as string attributes (".id", ".typeId", ".name" and
 * the task's own keys).
 */
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;

public class TaskConfiguration
{
  private static final String ID_KEY = ".id";

  private static final String TYPE_ID_KEY = ".typeId";

  private static final String NAME_KEY = ".name";

  private final Map<String, String> attributes = new HashMap<>();

  public String getId() {
    return getString(ID_KEY);
  }

  public void setId(final String id) {
    setString(ID_KEY, id);
  }

  public String getTypeId() {
    return getString(TYPE_ID_KEY);
  }

  public String getName() {
    return getString(NAME_KEY);
  }

  public String getString(final String key) {
    return attributes.get(key);
  }

  public void setString(final String key, final String value) {
    attributes.put(key, value);
  }

  public void addAll(final Map<String, String> values) {
    attributes.putAll(values);
  }

  public Map<String, String> asMap() {
    return new HashMap<>(attributes);
  }
}
