/*
 * Stand-in for the host's string helpers.
 */
package org.sonatype.nexus.common.text;

import javax.annotation.Nullable;

public final class Strings2
{
  private Strings2() {
  }

  /**
   * Whether the value is null or has no characters.
   */
  public static boolean isEmpty(@Nullable final String value) {
    return value == null || value.isEmpty();
  }

  /**
   * Whether the value is null or holds only white space.
   */
  public static boolean isBlank(@Nullable final String value) {
    return value == null || value.isBlank();
  }
}
