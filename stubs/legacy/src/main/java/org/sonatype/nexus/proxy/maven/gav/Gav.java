/*
 * Stand-in for the older host's repository API: the Maven coordinates of a file.
 */
package org.sonatype.nexus.proxy.maven.gav;

public class Gav
{
  private final String groupId;

  private final String artifactId;

  private final String version;

  private final String classifier;

  private final String extension;

  /**
   * The snapshot, name, hash and signature details are not kept: nothing reads them.
   */
  public Gav(final String groupId, final String artifactId, final String version, final String classifier,
             final String extension, final Integer snapshotBuildNumber, final Long snapshotTimeStamp,
             final String name, final boolean hash, final String hashType, final boolean signature,
             final String signatureType)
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

  public String getClassifier() {
    return classifier;
  }

  public String getExtension() {
    return extension;
  }

  /**
   * The version, a timestamped snapshot version (1.0-20240101.120000-3) given as its -SNAPSHOT form.
   */
  public String getBaseVersion() {
    return version == null ? null : version.replaceFirst("-\\d{8}\\.\\d{6}-\\d+$", "-SNAPSHOT");
  }
}
