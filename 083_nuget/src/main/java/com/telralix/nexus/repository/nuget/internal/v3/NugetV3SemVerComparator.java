package com.telralix.nexus.repository.nuget.internal.v3;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.telralix.nexus.repository.nuget.NugetVersionComparator;

import java.util.Comparator;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Comparator for v3, which allows to compare different versions schemas. On one side can be legacy nuget version schema,
 * and on the other side - new SemVer.org schema
 */
public class NugetV3SemVerComparator
        extends ComponentSupport
        implements Comparator<String>
{
  /**
   * Semantic Versioning implementation of comparator
   */
  public static final NugetV3SemVerComparator INSTANCE = new NugetV3SemVerComparator();

  private static final Pattern LEGACY = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)\\.([0-9]+)+",
      Pattern.CASE_INSENSITIVE);

  private NugetV3SemVerComparator() {}

  @Override
  public int compare(String version1, String version2) {
    // Lots of cases to handle when comparing versions of mixed version schemes
    // 1. Both versions are legacy schema
    // 2. Both versions match new SemVer.org schema
    // 3. Version is either legacy or matches SemVer.org schema and second is not
    log.trace("Comparing versions {} and {}", version1, version2);

    // A null version sorts before any non-null one.
    if (version1 == null) {
      return version2 == null ? 0 : -1;
    }

    if (version2 == null) {
      return 1;
    }

    // Identical strings return 0 without parsing either side.
    if (version1.equals(version2)) {
      return 0;
    }

    Version left = parseSemver(version1);
    Version right = parseSemver(version2);

    if (left != null && right != null) {
      // signum keeps every result to -1, 0 or 1, whichever branch produced it.
      return Integer.signum(left.compareTo(right));
    }

    // Can't do anything, since both do not fit scheme, let's revert to old way of comparing versions
    if (left == null && right == null) {
      return compareWithAether(version1, version2);
    }

    // at least one should match SemVer schema, so we have mixed schemes comparison here
    if (left != null) {
      // The argument order is fixed with the SemVer version first, so the other branch negates the
      // result to restore the caller's order.
      return compareMixedVersionSchemes(left, version2);
    }
    else {
      // reverse result, as we calculated using right
      return -compareMixedVersionSchemes(right, version1);
    }
  }

  // falls back to the legacy NuGet version comparison, ignoring any build metadata
  private int compareWithAether(String version1, String version2) {
    String v1 = removeBuild(version1);
    String v2 = removeBuild(version2);
    int compare = NugetVersionComparator.INSTANCE.compare(v1, v2);
    return Integer.signum(compare);
  }

  private int compareMixedVersionSchemes(Version semver, String nonSemver) {
    log.trace("comparing mixed version schemes: {} and {}", semver.getNormalVersion(), nonSemver);
    // a legacy four-part version like 1.2.3.4 sorts after the SemVer version sharing its normal version 1.2.3
    if (nonSemver.startsWith(semver.getNormalVersion()) && LEGACY.matcher(nonSemver).find()) {
      return -1;
    }
    else {
      return compareWithAether(semver.toString(), nonSemver);
    }
  }

  @Nullable
  private Version parseSemver(String version) {
    try {
      return Version.valueOf(version);
    }
    catch (IllegalArgumentException | ParseException e) {
      // ignored
      return null;
    }
  }

  private String removeBuild(String version) {
    // Cuts at the first "+", e.g. "1.0.0+abc" becomes "1.0.0"; a string without "+" is returned
    // unchanged.
    int index = version.indexOf("+");
    if (index != -1) {
      return version.substring(0, index);
    }
    return version;
  }
}
