/*
 * Stand-in for the host's UI helper: the value shown instead of a stored password; a placeholder sent back means
 * "keep the stored password".
 */
package org.sonatype.nexus.rapture;

import javax.annotation.Nullable;

public final class PasswordPlaceholder
{
  private static final String VALUE = "#~PASSWORD~PLACEHOLDER~#";

  private PasswordPlaceholder() {
  }

  public static String get() {
    return VALUE;
  }

  /**
   * The placeholder for a set password, null for none.
   */
  @Nullable
  public static String get(@Nullable final String password) {
    return password == null ? null : VALUE;
  }

  public static boolean is(@Nullable final String value) {
    return VALUE.equals(value);
  }

  public static boolean isNot(@Nullable final String value) {
    return !is(value);
  }
}
