/*
 * Stand-in for the host's string helpers.
 */
package org.sonatype.nexus.common.text;

import java.util.Locale;

import javax.annotation.Nullable;

public final class Strings2
{
  private Strings2() {
  }

  /**
   * Whether the value is null or has no characters.
   */
  /**
   * The text in lower case, by the rules of no locale.
   */
  public static String lower(final String value) {
    return value.toLowerCase(Locale.ENGLISH);
  }

  public static boolean isEmpty(@Nullable final String value) {
    return value == null || value.isEmpty();
  }

  /**
   * Whether the value is null or holds only white space.
   */
  public static boolean isBlank(@Nullable final String value) {
    return value == null || value.isBlank();
  }

  /**
   * A value to show instead of a secret: null stays null, anything else is masked.
   */
  @Nullable
  public static boolean notBlank(@Nullable final String value) {
    return !isBlank(value);
  }

  public static String mask(@Nullable final String value) {
    return value == null ? null : "****";
  }
}
