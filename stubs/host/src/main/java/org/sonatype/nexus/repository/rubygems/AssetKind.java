/*
 * Stand-in for the host's RubyGems format: the kinds of its assets, told by their paths.
 */
package org.sonatype.nexus.repository.rubygems;

import java.util.regex.Pattern;

public enum AssetKind
{
  GEM("gems/[^/]+\\.gem"),
  GEMSPEC("quick/Marshal\\.4\\.8/[^/]+\\.gemspec\\.rz"),
  BUNDLER_API_DEPENDENCIES("api/v1/dependencies/[^/]+\\.ruby"),
  SPECS_INDEX("(latest_|prerelease_)?specs\\.4\\.8(\\.gz)?");

  private final Pattern pattern;

  AssetKind(final String pattern) {
    this.pattern = Pattern.compile("/?" + pattern);
  }

  /**
   * The kind of the asset at the path.
   *
   * @throws IllegalArgumentException when the path is of no kind
   */
  public static AssetKind matching(final String path) {
    for (AssetKind kind : values()) {
      if (kind.pattern.matcher(path).matches()) {
        return kind;
      }
    }
    throw new IllegalArgumentException("No RubyGems asset at " + path);
  }
}
