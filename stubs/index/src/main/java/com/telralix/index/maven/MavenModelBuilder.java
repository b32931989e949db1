/*
 * Stand-in for the outside RDF index library: makes Maven artifacts and their builders.
 */
package com.telralix.index.maven;

import com.telralix.index.api.model.Resource;
import com.telralix.index.base.ModelBuilder;
import com.telralix.index.maven.builder.ArtifactBuilder;
import com.telralix.index.maven.builder.ChecksumBuilder;
import com.telralix.index.maven.model.Artifact;
import com.telralix.index.maven.model.ArtifactId;
import com.telralix.index.maven.model.Classifier;
import com.telralix.index.maven.model.Extension;
import com.telralix.index.maven.model.GroupId;
import com.telralix.index.maven.model.RepositoryId;
import com.telralix.index.maven.model.Version;

public class MavenModelBuilder
    extends ModelBuilder
{
  protected MavenModelBuilder() {
  }

  public static ArtifactBuilder artifact(final RepositoryId repositoryId, final GroupId groupId,
                                         final ArtifactId artifactId, final Version version,
                                         final Version baseVersion, final Extension extension)
  {
    return new ArtifactBuilder(repositoryId, groupId, artifactId, version, baseVersion, extension);
  }

  /**
   * The artifact a resource of the form Artifact.NAMESPACE + "g:a:v[:classifier]:extension" names.
   *
   * @throws IllegalArgumentException for a resource of another form
   */
  public static Artifact artifact(final RepositoryId repositoryId, final Resource subject) {
    String value = subject.stringValue();
    String[] parts = value.startsWith(Artifact.NAMESPACE)
        ? value.substring(Artifact.NAMESPACE.length()).split(":") : new String[0];
    if (parts.length != 4 && parts.length != 5) {
      throw new IllegalArgumentException("Not an artifact: " + value);
    }
    Version version = Version.version(parts[2]);
    return new Artifact(repositoryId, GroupId.groupId(parts[0]), ArtifactId.artifactId(parts[1]), version, version,
        parts.length == 5 ? Classifier.classifier(parts[3]) : null, Extension.extension(parts[parts.length - 1]));
  }

  /**
   * The resource every artifact of the version starts with.
   */
  public static Resource identify(final GroupId groupId, final ArtifactId artifactId, final Version version) {
    return resource(Artifact.NAMESPACE, groupId + ":" + artifactId + ":" + version);
  }

  public static ChecksumBuilder md5Checksum() {
    return new ChecksumBuilder();
  }

  public static ChecksumBuilder sha1Checksum() {
    return new ChecksumBuilder();
  }
}
