/*
 * Stand-in for the host's unit formatter: a byte count in the largest binary unit it reaches.
 */
package org.sonatype.nexus.common.text;

public final class UnitFormatter
{
  private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB"};

  private UnitFormatter() {
  }

  public static String formatStorage(final long bytes) {
    double value = bytes;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return unit == 0 ? bytes + " " + UNITS[0] : String.format("%.2f %s", value, UNITS[unit]);
  }
}
