// Stand-in for the scanner's package Version (outside scanner library): a checked "[epoch:]version[-release]" string.
package com.telralix.insight.scan.container.image.vendor.originator.share.utils;

import java.util.regex.Pattern;

public final class Version
{
  private static final Pattern VALID = Pattern.compile("(\\d+:)?[A-Za-z0-9][A-Za-z0-9.+~_:-]*");

  private final String value;

  private Version(final String value) {
    this.value = value;
  }

  /**
   * @throws IllegalArgumentException for a blank value, a non-numeric epoch or characters no package version has
   */
  public static Version newVersion(final String value) {
    String v = value == null ? "" : value.trim();
    if (!VALID.matcher(v).matches()) {
      throw new IllegalArgumentException("Invalid version: '" + value + "'");
    }
    return new Version(v);
  }

  @Override
  public String toString() {
    return value;
  }
}
