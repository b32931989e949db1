/*
 * Stand-in for the host's privilege helpers: names of privileges and content selectors.
 */
package org.sonatype.nexus.security.config;

public final class PrivilegeUtils
{
  private PrivilegeUtils() {
  }

  /**
   * The name made to fit privilege and content selector names: letters, digits, '-', '_' and '.', not starting
   * with '_' or '.'; any other character becomes '-'.
   */
  public static String cleanName(final String name) {
    return name.replaceAll("[^a-zA-Z0-9\\-_.]", "-").replaceFirst("^[_.]+", "");
  }
}
