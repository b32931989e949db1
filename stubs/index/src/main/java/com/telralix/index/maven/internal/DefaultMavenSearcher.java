/*
 * Stand-in for the outside RDF index library: searches a searcher for artifacts.
 */
package com.telralix.index.maven.internal;

import java.util.ArrayList;
import java.util.Collection;

import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherException;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.SubjectKnowledge;
import com.telralix.index.maven.MavenModelBuilder;
import com.telralix.index.maven.MavenQuery;
import com.telralix.index.maven.StatementsMarshaller;
import com.telralix.index.maven.model.Artifact;
import com.telralix.index.maven.model.RepositoryId;
import com.telralix.index.maven.model.Version;

public class DefaultMavenSearcher
{
  private final Searcher searcher;

  public DefaultMavenSearcher(final Searcher searcher) {
    this.searcher = searcher;
  }

  /**
   * The artifacts among the subjects found: subjects saying their repository.
   */
  public MavenQuery search(final Condition condition) throws SearcherException {
    final Collection<Statement> statements = searcher.search(condition).statements();
    return () -> {
      SubjectKnowledge knowledge = new SubjectKnowledge(statements);
      Collection<Artifact> artifacts = new ArrayList<>();
      for (Resource subject : knowledge.subjects()) {
        String repository = value(knowledge, subject, "repository");
        if (repository == null || !subject.stringValue().startsWith(Artifact.NAMESPACE)) {
          continue;
        }
        Artifact artifact = MavenModelBuilder.artifact(RepositoryId.repositoryId(repository), subject);
        String baseVersion = value(knowledge, subject, "baseVersion");
        artifacts.add(new Artifact(artifact.repositoryId(), artifact.groupId(), artifact.artifactId(),
            artifact.version(), baseVersion == null ? null : Version.version(baseVersion), artifact.classifier(),
            artifact.extension()));
      }
      return artifacts;
    };
  }

  private static String value(final SubjectKnowledge knowledge, final Resource subject, final String predicate) {
    for (Statement statement : knowledge.statements(subject)) {
      if ((StatementsMarshaller.NAMESPACE + predicate).equals(statement.predicate().stringValue())) {
        return statement.value().stringValue();
      }
    }
    return null;
  }
}
