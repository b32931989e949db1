package com.telralix.nexus.procurement;

import java.util.regex.Pattern;

/**
 * The coordinates a procurement rule applies to. Each part may be "*", which matches any value.
 */
public class ArtifactCoordinate
    implements Comparable<ArtifactCoordinate>
{
  public static final String WILDCARD = "*";

  private final String groupId;

  private final String artifactId;

  private final String version;

  public ArtifactCoordinate(final String groupId, final String artifactId, final String version) {
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  /**
   * True when every part equals the given one or is a wildcard.
   */
  public boolean matches(final String g, final String a, final String v) {
    return matches(groupId, g) && matches(artifactId, a) && matches(version, v);
  }

  /**
   * True when the repository path lies under the directory of these coordinates
   * (groupId/artifactId/version, a wildcard standing for one or more path segments).
   */
  public boolean matches(final String path) {
    if (path == null) {
      return false;
    }
    final String dir = "/" + partToRegex(groupId == null ? null : groupId.replace('.', '/')) + "/"
        + partToRegex(artifactId) + "/" + partToRegex(version) + "/.*";
    return Pattern.matches(dir, path.startsWith("/") ? path : "/" + path);
  }

  private static String partToRegex(final String part) {
    if (part == null || WILDCARD.equals(part)) {
      return ".+";
    }
    return Pattern.quote(part);
  }

  private static boolean matches(final String pattern, final String value) {
    return pattern == null || WILDCARD.equals(pattern) || pattern.equals(value);
  }

  public static String gavToString(final String g, final String a, final String v) {
    return g + ":" + a + ":" + v;
  }

  @Override
  public int compareTo(final ArtifactCoordinate o) {
    return toString().compareTo(o.toString());
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof ArtifactCoordinate && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    return gavToString(groupId, artifactId, version);
  }
}
