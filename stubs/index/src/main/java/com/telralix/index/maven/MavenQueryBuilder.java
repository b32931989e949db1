/*
 * Stand-in for the outside RDF index library: makes conditions on the coordinates and classes of artifacts.
 */
package com.telralix.index.maven;

import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.ModelBuilder;
import com.telralix.index.base.QueryBuilder;

public final class MavenQueryBuilder
{
  private MavenQueryBuilder() {
  }

  public static ArtifactsWith artifactsWith() {
    return new ArtifactsWith();
  }

  public static ArtifactsContaining artifactsContaining() {
    return new ArtifactsContaining();
  }

  private static Condition eq(final String predicate, final String value) {
    return QueryBuilder.eq(ModelBuilder.predicate(StatementsMarshaller.NAMESPACE, predicate),
        ModelBuilder.literal(value));
  }

  public static final class ArtifactsWith
  {
    public Condition groupId(final String groupId) {
      return eq("groupId", groupId);
    }

    public Condition artifactId(final String artifactId) {
      return eq("artifactId", artifactId);
    }

    public Condition version(final String version) {
      return eq("version", version);
    }

    public Condition classifier(final String classifier) {
      return eq("classifier", classifier);
    }

    public Condition extension(final String extension) {
      return eq("extension", extension);
    }
  }

  public static final class ArtifactsContaining
  {
    /**
     * Artifacts holding the class, by its full name.
     */
    public Condition theClass(final String className) {
      return eq("class", className);
    }
  }
}
