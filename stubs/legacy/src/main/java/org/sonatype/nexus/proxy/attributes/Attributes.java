/*
 * Stand-in for the older host's repository API: the attributes stored with an item.
 */
package org.sonatype.nexus.proxy.attributes;

import java.util.Map;

public interface Attributes
{
  /**
   * A copy of all attributes by name.
   */
  Map<String, String> asMap();

  String get(String key);

  void putAll(Map<String, String> attributes);

  void put(String key, String value);
}
