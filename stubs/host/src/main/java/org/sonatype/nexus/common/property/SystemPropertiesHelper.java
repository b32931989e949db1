/*
 * Stand-in for the host's system properties helper: typed reads of system properties with defaults.
 */
package org.sonatype.nexus.common.property;

public final class SystemPropertiesHelper
{
  private SystemPropertiesHelper() {
  }

  public static int getInteger(final String key, final int defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  public static long getLong(final String key, final long defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Long.parseLong(value.trim());
  }

  public static boolean getBoolean(final String key, final boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public static String getString(final String key, final String defaultValue) {
    return System.getProperty(key, defaultValue);
  }
}
