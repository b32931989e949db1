/*
 * Stand-in for the older host's utilities: encodings of tokens and keys.
 */
package org.sonatype.nexus.util;

import java.nio.charset.StandardCharsets;

import com.google.common.io.BaseEncoding;

public final class Tokens
{
  private Tokens() {
  }

  /**
   * The bytes as lower-case hex, two characters each.
   */
  public static String encodeHexString(final byte[] bytes) {
    return BaseEncoding.base16().lowerCase().encode(bytes);
  }

  public static boolean isEmpty(final String value) {
    return value == null || value.trim().isEmpty();
  }

  /**
   * The text as UTF-8 bytes, and back.
   */
  public static byte[] bytes(final String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  public static String string(final byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static String encodeBase64String(final byte[] bytes) {
    return BaseEncoding.base64().encode(bytes);
  }

  public static byte[] decodeBase64(final byte[] encoded) {
    return BaseEncoding.base64().decode(string(encoded).replaceAll("\\s", ""));
  }

  /**
   * The secret with all but its first characters (at most two, a quarter of it) replaced by "*"; null stays null.
   */
  public static String mask(final String secret) {
    if (secret == null) {
      return null;
    }
    int shown = Math.min(2, secret.length() / 4);
    return secret.substring(0, shown) + "*".repeat(secret.length() - shown);
  }
}
