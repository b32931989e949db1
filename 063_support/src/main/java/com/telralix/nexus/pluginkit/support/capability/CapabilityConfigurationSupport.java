package com.telralix.nexus.pluginkit.support.capability;

/**
 * Base of the typed capability configurations made from the stored properties.
 */
public abstract class CapabilityConfigurationSupport
{
  protected static boolean isEmpty(final String value) {
    return value == null || value.isEmpty();
  }

  /**
   * The value as true/false, or the default when it is empty.
   */
  protected static boolean parseBoolean(final String value, final boolean defaultValue) {
    return isEmpty(value) ? defaultValue : Boolean.parseBoolean(value);
  }
}
