/*
 * Stand-in for the older host's text helpers.
 */
package org.sonatype.nexus.common.text;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Strings2
{
  private Strings2() {
  }

  /**
   * Base64 of the UTF-8 bytes.
   */
  public static String encodeBase64(final String value) {
    return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  public static String decodeBase64(final String value) {
    return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
  }
}
