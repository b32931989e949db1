package com.telralix.nexus.repository.nuget.internal;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * NuGet version rules: the normalized form of a version (major.minor.patch, a fourth part only when not zero, the
 * pre-release label kept, build metadata and leading zeros dropped) and whether it is a pre-release.
 *
 * @see com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2ODataUtils
 */
public final class NugetDataUtils
{
  private static final Pattern VERSION = Pattern.compile(
      "^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.(\\d+))?(-[0-9A-Za-z][0-9A-Za-z.-]*)?(\\+[0-9A-Za-z.-]+)?$");

  private NugetDataUtils() {
  }

  /**
   * The normalized VERSION of the package metadata, or the version as given when it is not a NuGet version.
   */
  public static String normalizeVersion(final Map<String, String> metadata) {
    String version = metadata.get("VERSION");
    return buildNormalizeVersion(version).orElse(version);
  }

  /**
   * The version, when there is one.
   */
  public static String checkVersion(@Nullable final String version) {
    if (StringUtils.isBlank(version)) {
      throw new IllegalArgumentException("Package has no version");
    }
    return version;
  }

  public static boolean isPrerelease(final Map<String, String> metadata) {
    Matcher matcher = VERSION.matcher(StringUtils.trimToEmpty(metadata.get("VERSION")));
    return matcher.matches() && matcher.group(5) != null;
  }

  public static Optional<String> buildNormalizeVersion(@Nullable final String version) {
    Matcher matcher = VERSION.matcher(StringUtils.trimToEmpty(version));
    if (!matcher.matches()) {
      return Optional.empty();
    }
    StringBuilder normalized = new StringBuilder()
        .append(number(matcher.group(1))).append('.')
        .append(number(matcher.group(2))).append('.')
        .append(number(matcher.group(3)));
    long revision = number(matcher.group(4));
    if (revision != 0) {
      normalized.append('.').append(revision);
    }
    if (matcher.group(5) != null) {
      normalized.append(matcher.group(5));
    }
    return Optional.of(normalized.toString());
  }

  private static long number(@Nullable final String digits) {
    return digits == null ? 0 : Long.parseLong(digits);
  }
}
