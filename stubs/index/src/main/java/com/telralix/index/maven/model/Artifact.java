/*
 * Stand-in for the outside RDF index library: a Maven artifact of a repository; the resource its statements are about.
 */
package com.telralix.index.maven.model;

import java.util.Objects;

import com.telralix.index.api.model.Literal;
import com.telralix.index.api.model.Resource;
import com.telralix.index.base.ModelBuilder;

public class Artifact
    implements Resource
{
  /**
   * Artifact resources are this namespace plus "groupId:artifactId:version[:classifier]:extension".
   */
  public static final String NAMESPACE = "urn:maven/artifact#";

  private final RepositoryId repositoryId;

  private final GroupId groupId;

  private final ArtifactId artifactId;

  private final Version version;

  private final Version baseVersion;

  private final Classifier classifier;

  private final Extension extension;

  public Artifact(final RepositoryId repositoryId, final GroupId groupId, final ArtifactId artifactId,
                  final Version version, final Version baseVersion, final Classifier classifier,
                  final Extension extension)
  {
    this.repositoryId = repositoryId;
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.baseVersion = baseVersion == null ? version : baseVersion;
    this.classifier = classifier;
    this.extension = extension;
  }

  public RepositoryId repositoryId() {
    return repositoryId;
  }

  public GroupId groupId() {
    return groupId;
  }

  public ArtifactId artifactId() {
    return artifactId;
  }

  public Version version() {
    return version;
  }

  public Version baseVersion() {
    return baseVersion;
  }

  /**
   * Null when the artifact has none.
   */
  public Classifier classifier() {
    return classifier;
  }

  public Extension extension() {
    return extension;
  }

  /**
   * The path of the artifact in a Maven 2 repository.
   */
  public Literal path() {
    return ModelBuilder.literal('/' + groupId.stringValue().replace('.', '/') + '/' + artifactId + '/' + baseVersion
        + '/' + artifactId + '-' + version + (classifier == null ? "" : "-" + classifier) + '.' + extension);
  }

  @Override
  public String stringValue() {
    return NAMESPACE + groupId + ':' + artifactId + ':' + version + (classifier == null ? "" : ":" + classifier)
        + ':' + extension;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Artifact && stringValue().equals(((Artifact) o).stringValue())
        && Objects.equals(repositoryId, ((Artifact) o).repositoryId);
  }

  @Override
  public int hashCode() {
    return stringValue().hashCode();
  }

  @Override
  public String toString() {
    return stringValue();
  }
}
