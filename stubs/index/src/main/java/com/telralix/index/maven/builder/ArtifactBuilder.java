/*
 * Stand-in for the outside RDF index library: an artifact with the details to say about it, being built.
 */
package com.telralix.index.maven.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.telralix.index.api.model.Resource;
import com.telralix.index.maven.model.Artifact;
import com.telralix.index.maven.model.ArtifactId;
import com.telralix.index.maven.model.ClassName;
import com.telralix.index.maven.model.Classifier;
import com.telralix.index.maven.model.Extension;
import com.telralix.index.maven.model.GroupId;
import com.telralix.index.maven.model.RepositoryId;
import com.telralix.index.maven.model.Version;

public class ArtifactBuilder
    implements Resource
{
  private final RepositoryId repositoryId;

  private final GroupId groupId;

  private final ArtifactId artifactId;

  private final Version version;

  private final Version baseVersion;

  private Classifier classifier;

  private Extension extension;

  private ChecksumBuilder md5Checksum;

  private ChecksumBuilder sha1Checksum;

  private final List<ClassName> classNames = new ArrayList<>();

  public ArtifactBuilder(final RepositoryId repositoryId, final GroupId groupId, final ArtifactId artifactId,
                         final Version version, final Version baseVersion, final Extension extension)
  {
    this.repositoryId = repositoryId;
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.baseVersion = baseVersion;
    this.extension = extension;
  }

  public ArtifactBuilder classifier(final Classifier classifier) {
    this.classifier = classifier;
    return this;
  }

  public ArtifactBuilder extension(final Extension extension) {
    this.extension = extension;
    return this;
  }

  public ArtifactBuilder md5Checksum(final ChecksumBuilder checksum) {
    this.md5Checksum = checksum;
    return this;
  }

  public ArtifactBuilder sha1Checksum(final ChecksumBuilder checksum) {
    this.sha1Checksum = checksum;
    return this;
  }

  public ArtifactBuilder classNames(final ClassName... classNames) {
    this.classNames.addAll(Arrays.asList(classNames));
    return this;
  }

  public ChecksumBuilder md5Checksum() {
    return md5Checksum;
  }

  public ChecksumBuilder sha1Checksum() {
    return sha1Checksum;
  }

  public List<ClassName> classNames() {
    return classNames;
  }

  public Artifact build() {
    return new Artifact(repositoryId, groupId, artifactId, version, baseVersion, classifier, extension);
  }

  /**
   * The resource of the artifact as built now.
   */
  @Override
  public String stringValue() {
    return build().stringValue();
  }
}
