/*
 * Stand-in for the older host's licensing library: the decoder of strings the code hides. It holds no decoder
 * and decodes nothing: every call is refused.
 */
package org.sonatype.licensing.util;

public final class LicensingUtil
{
  private LicensingUtil() {
  }

  public static String unobfuscate(final long[] obfuscated) {
    throw new UnsupportedOperationException("Hidden strings are not decoded by this stand-in");
  }
}
