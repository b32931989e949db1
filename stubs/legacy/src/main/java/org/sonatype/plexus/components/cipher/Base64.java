/*
 * Stand-in for the older host's cipher component: Base64 of bytes.
 */
package org.sonatype.plexus.components.cipher;

public final class Base64
{
  private Base64() {
  }

  public static byte[] encodeBase64(final byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }

  public static byte[] decodeBase64(final byte[] data) {
    return java.util.Base64.getDecoder().decode(data);
  }

  /**
   * True when every byte is of the Base64 alphabet (padding and whitespace included).
   */
  public static boolean isArrayByteBase64(final byte[] data) {
    for (byte b : data) {
      boolean ok = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+'
          || b == '/' || b == '=' || Character.isWhitespace(b);
      if (!ok) {
        return false;
      }
    }
    return true;
  }
}
