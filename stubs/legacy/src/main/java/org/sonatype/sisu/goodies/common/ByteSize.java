/*
 * Stand-in for the older host's goodies library: an amount of bytes, read from text such as "512k", "32m" or
 * "2 gb".
 */
package org.sonatype.sisu.goodies.common;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.primitives.Ints;

public class ByteSize
{
  private static final Pattern TEXT = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]*)\\s*");

  private static final long K = 1024;

  private final long bytes;

  public ByteSize(final long bytes) {
    this.bytes = bytes;
  }

  public static ByteSize megaBytes(final long value) {
    return new ByteSize(value * K * K);
  }

  public static ByteSize gigaBytes(final long value) {
    return new ByteSize(value * K * K * K);
  }

  public long toBytes() {
    return bytes;
  }

  /**
   * The size as an int; fails when it does not fit.
   */
  public int toBytesI() {
    return Ints.checkedCast(bytes);
  }

  /**
   * Reads a number followed by an optional unit: b (or none), k, m, g or t, with or without a trailing "b".
   */
  public static ByteSize parse(final String text) {
    Matcher matcher = TEXT.matcher(text);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid byte size: " + text);
    }
    long value = Long.parseLong(matcher.group(1));
    String unit = matcher.group(2).toLowerCase(Locale.ENGLISH);
    int power = "bkmgt".indexOf(unit.isEmpty() ? 'b' : unit.charAt(0));
    if (power < 0 || unit.length() > (power == 0 ? 5 : 2)) {
      throw new IllegalArgumentException("Invalid byte size unit: " + text);
    }
    for (int i = 0; i < power; i++) {
      value *= K;
    }
    return new ByteSize(value);
  }

  @Override
  public String toString() {
    return bytes + " bytes";
  }
}
