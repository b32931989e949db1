/*
 * Stand-in for the host's nested attributes map: an attributes map under a key, whose map values are child maps.
 */
package org.sonatype.nexus.common.collect;

import java.util.HashMap;
import java.util.Map;

public class NestedAttributesMap
    extends AttributesMap
{
  private final NestedAttributesMap parent;

  private final String key;

  public NestedAttributesMap(final String key, final Map<String, Object> backing) {
    this(null, key, backing);
  }

  private NestedAttributesMap(final NestedAttributesMap parent, final String key, final Map<String, Object> backing) {
    super(backing);
    this.parent = parent;
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public NestedAttributesMap getParent() {
    return parent;
  }

  /**
   * The child map under the name, made empty when absent.
   */
  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String name) {
    Object value = backing.get(name);
    if (value == null) {
      value = new HashMap<String, Object>();
      backing.put(name, value);
    }
    if (!(value instanceof Map)) {
      throw new IllegalStateException("Attribute " + name + " is no map");
    }
    return new NestedAttributesMap(this, name, (Map<String, Object>) value);
  }
}
