// Stand-in for the scanner's HashUtils (outside scanner library).
package com.telralix.insight.scan.util;

public final class HashUtils
{
  private HashUtils() {
  }

  public static String toHex(final byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    }
    return hex.toString();
  }
}
