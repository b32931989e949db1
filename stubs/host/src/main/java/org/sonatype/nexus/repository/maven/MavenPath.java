/*
 * Stand-in for the host's Maven format: a path of a Maven repository with the coordinates it names, if any
 * ("<group as dirs>/<artifact>/<version>/<artifact>-<version>[-<classifier>].<extension>[.sha1|.md5|...][.asc]").
 */
package org.sonatype.nexus.repository.maven;

import javax.annotation.Nullable;

public class MavenPath
{
  private final String path;

  private final Coordinates coordinates;

  public MavenPath(final String path, @Nullable final Coordinates coordinates) {
    this.path = path;
    this.coordinates = coordinates;
  }

  public String getPath() {
    return path;
  }

  @Nullable
  public Coordinates getCoordinates() {
    return coordinates;
  }

  public boolean isHash() {
    return path.matches(".*\\.(sha1|sha256|sha512|md5)$");
  }

  public boolean isSignature() {
    return path.endsWith(".asc");
  }

  public static class Coordinates
  {
    private final String groupId;

    private final String artifactId;

    private final String version;

    private final String classifier;

    private final String extension;

    public Coordinates(
        final String groupId,
        final String artifactId,
        final String version,
        @Nullable final String classifier,
        final String extension)
    {
      this.groupId = groupId;
      this.artifactId = artifactId;
      this.version = version;
      this.classifier = classifier;
      this.extension = extension;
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

    @Nullable
    public String getClassifier() {
      return classifier;
    }

    public String getExtension() {
      return extension;
    }

    /**
     * Only a version ending in -SNAPSHOT counts as a snapshot here, whereas the host's Maven
     * coordinates also count timestamped snapshot versions as snapshots.
     */
    public boolean isSnapshot() {
      return version.endsWith("-SNAPSHOT");
    }
  }
}
