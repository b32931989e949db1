/*
 * Stand-in for the older host's capabilities: base of the typed configurations capabilities read
 * from their properties.
 */
package org.sonatype.nexus.capability.support;

import java.net.URI;
import java.net.URISyntaxException;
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

  protected static boolean isEmpty(final String value) {
    return value == null || value.trim().isEmpty();
  }

  /**
   * The value as a URI; fails when it is blank or no valid URI.
   */
  protected static URI parseUri(final String value) {
    if (isEmpty(value)) {
      throw new IllegalArgumentException("URI is required");
    }
    try {
      return new URI(value.trim());
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid URI: " + value, e);
    }
  }

  /**
   * The default when the value is null or blank.
   */
  protected static URI parseUri(final String value, final URI defaultValue) {
    return isEmpty(value) ? defaultValue : parseUri(value);
  }
}
