/*
 * A version comparator whose version-like check accepts nuget-style version strings.
 */
package com.telralix.nexus.repository.nuget;

import java.util.Comparator;
import java.util.regex.Pattern;

import org.sonatype.nexus.common.app.VersionComparator;

public class NugetVersionComparator
  extends VersionComparator
{
  public static final Comparator<String> INSTANCE = new NugetVersionComparator();

  /**
   * Requires leading digits, then groups separated by dot, underscore or hyphen, ignoring case.
   * "1.0.0-beta" matches; "v1.0" does not.
   */
  private static final Pattern NUGET_VERSION_RE = Pattern.compile("^\\d+([._-][0-9a-z-]+)*$", Pattern.CASE_INSENSITIVE);

  @Override
  protected boolean isVersionLike(String version) {
    return NUGET_VERSION_RE.matcher(version).matches();
  }
}
