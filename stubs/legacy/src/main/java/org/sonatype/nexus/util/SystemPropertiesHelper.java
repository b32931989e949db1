/*
 * Stand-in for the older host's utilities: reads settings from system properties.
 */
package org.sonatype.nexus.util;

public class SystemPropertiesHelper
{
  public static String getString(final String key, final String defaultValue) {
    return System.getProperty(key, defaultValue);
  }
}
