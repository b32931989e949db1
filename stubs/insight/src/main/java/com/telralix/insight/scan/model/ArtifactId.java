// Stand-in for the outside scanner library: the id of an artifact by its coordinates (for Maven group:artifact:extension:classifier:version).
package com.telralix.insight.scan.model;

public class ArtifactId
{
  private final String id;

  private ArtifactId(final String id) {
    this.id = id;
  }

  public static ArtifactId maven(
      final String groupId,
      final String artifactId,
      final String extension,
      final String classifier,
      final String version)
  {
    return new ArtifactId(String.join(":", groupId, artifactId, nullToEmpty(extension), nullToEmpty(classifier),
        version));
  }

  private static String nullToEmpty(final String value) {
    return value == null ? "" : value;
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return id;
  }
}
