/*
 * Detects Windows by the os.name prefix; an unset property means not Windows.
 */
package com.telralix.nexus.git.utils.api;

/**
 * Operating system checks.
 */
public final class OSUtils
{
  private OSUtils() {
  }

  public static boolean isOSWindows() {
    return System.getProperty("os.name", "").startsWith("Windows");
  }
}
