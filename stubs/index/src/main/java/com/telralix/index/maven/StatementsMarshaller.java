/*
 * Stand-in for the outside RDF index library: turns Maven artifacts and their details into statements.
 */
package com.telralix.index.maven;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.telralix.index.api.model.Statement;
import com.telralix.index.api.model.Value;
import com.telralix.index.base.ModelBuilder;
import com.telralix.index.maven.builder.ArtifactBuilder;
import com.telralix.index.maven.model.Artifact;
import com.telralix.index.maven.model.ClassName;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;

public final class StatementsMarshaller
{
  /**
   * Namespace of the predicates about artifacts.
   */
  public static final String NAMESPACE = "urn:maven#";

  private StatementsMarshaller() {
  }

  public static List<Statement> marshalArtifact(final ArtifactBuilder artifact) {
    return marshalArtifact(artifact.build());
  }

  /**
   * Its coordinates, repository and path.
   */
  public static List<Statement> marshalArtifact(final Artifact artifact) {
    List<Statement> statements = new ArrayList<>();
    add(statements, artifact, "groupId", artifact.groupId());
    add(statements, artifact, "artifactId", artifact.artifactId());
    add(statements, artifact, "version", artifact.version());
    add(statements, artifact, "baseVersion", artifact.baseVersion());
    add(statements, artifact, "classifier", artifact.classifier());
    add(statements, artifact, "extension", artifact.extension());
    add(statements, artifact, "repository", artifact.repositoryId());
    add(statements, artifact, "path", artifact.path());
    return statements;
  }

  public static List<Statement> marshalArtifactMD5Checksum(final ArtifactBuilder artifact) {
    List<Statement> statements = new ArrayList<>();
    add(statements, artifact.build(), "md5", artifact.md5Checksum() == null ? null : artifact.md5Checksum().value());
    return statements;
  }

  public static List<Statement> marshalArtifactSHA1Checksum(final ArtifactBuilder artifact) {
    List<Statement> statements = new ArrayList<>();
    add(statements, artifact.build(), "sha1",
        artifact.sha1Checksum() == null ? null : artifact.sha1Checksum().value());
    return statements;
  }

  public static List<Statement> marshalClassNames(final ArtifactBuilder artifact) {
    List<Statement> statements = new ArrayList<>();
    Artifact subject = artifact.build();
    for (ClassName className : artifact.classNames()) {
      add(statements, subject, "class", className);
    }
    return statements;
  }

  /**
   * Name, description, URL, packaging and the dependencies ("g:a:v") of the POM.
   */
  public static Collection<Statement> marshalModel(final ArtifactBuilder artifact, final Model model) {
    List<Statement> statements = new ArrayList<>();
    Artifact subject = artifact.build();
    add(statements, subject, "name", text(model.getName()));
    add(statements, subject, "description", text(model.getDescription()));
    add(statements, subject, "url", text(model.getUrl()));
    add(statements, subject, "packaging", text(model.getPackaging()));
    for (Dependency dependency : model.getDependencies()) {
      add(statements, subject, "dependency",
          text(dependency.getGroupId() + ':' + dependency.getArtifactId() + ':' + dependency.getVersion()));
    }
    return statements;
  }

  private static Value text(final String value) {
    return value == null ? null : ModelBuilder.literal(value);
  }

  private static void add(final List<Statement> statements, final Artifact subject, final String predicate,
                          final Value value)
  {
    if (value != null) {
      statements.add(ModelBuilder.statement(subject, ModelBuilder.predicate(NAMESPACE, predicate), value));
    }
  }
}
