/*
 * Stand-in for the host's version comparator: compares dotted versions part by part, numbers by value and
 * words by text; a version with a qualifier ("1.0-beta") sorts before the bare one ("1.0").
 */
package org.sonatype.nexus.common.app;

import java.util.Comparator;

import org.springframework.stereotype.Component;

@Component
public class VersionComparator
    implements Comparator<String>
{
  public static final VersionComparator INSTANCE = new VersionComparator();

  @Override
  public int compare(final String v1, final String v2) {
    if (!isVersionLike(v1) || !isVersionLike(v2)) {
      return v1.compareTo(v2);
    }
    String[] a = v1.split("[-+]", 2);
    String[] b = v2.split("[-+]", 2);
    int result = compareParts(a[0].split("\\."), b[0].split("\\."));
    if (result != 0) {
      return result;
    }
    if (a.length != b.length) {
      return a.length > b.length ? -1 : 1;
    }
    return a.length == 1 ? 0 : compareParts(a[1].split("\\."), b[1].split("\\."));
  }

  /**
   * Whether the text is compared as a version (else as text).
   */
  protected boolean isVersionLike(final String version) {
    return true;
  }

  private static int compareParts(final String[] a, final String[] b) {
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      String x = i < a.length ? a[i] : "0";
      String y = i < b.length ? b[i] : "0";
      int result = x.matches("\\d+") && y.matches("\\d+")
          ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y))
          : x.compareToIgnoreCase(y);
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }
}
