/*
 * Stand-in for the older host's capabilities: base of the typed configurations capabilities read
 * from their properties.
 */
package org.sonatype.nexus.capability.support;

import java.util.HashMap;
import java.util.Map;

public abstract class CapabilityConfigurationSupport
{
  /**
   * The configuration as capability properties; a subclass that keeps any overrides this.
   */
  public Map<String, String> asMap() {
    return new HashMap<>();
  }

  /**
   * The default when the value is null or blank.
   */
  protected static boolean parseBoolean(final String value, final boolean defaultValue) {
    return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
