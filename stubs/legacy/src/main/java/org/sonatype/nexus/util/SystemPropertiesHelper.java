/*
 * Stand-in for the older host's utilities: reads settings from system properties.
 */
package org.sonatype.nexus.util;

public class SystemPropertiesHelper
{
  public static String getString(final String key, final String defaultValue) {
    return System.getProperty(key, defaultValue);
  }

  /**
   * The default when the property is not set or not a number.
   */
  public static int getInteger(final String key, final int defaultValue) {
    try {
      return Integer.parseInt(System.getProperty(key, Integer.toString(defaultValue)).trim());
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
