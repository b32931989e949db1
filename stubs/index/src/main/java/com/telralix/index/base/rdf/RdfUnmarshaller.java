/*
 * Stand-in for the outside RDF index library: turns Sesame statements into index statements.
 */
package com.telralix.index.base.rdf;

import java.util.ArrayList;
import java.util.Collection;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.model.Value;
import com.telralix.index.base.ModelBuilder;
import org.openrdf.model.BNode;
import org.openrdf.model.URI;

public final class RdfUnmarshaller
{
  private RdfUnmarshaller() {
  }

  public static Collection<Statement> toIndexerStatements(final Collection<org.openrdf.model.Statement> statements) {
    Collection<Statement> result = new ArrayList<>();
    for (org.openrdf.model.Statement statement : statements) {
      result.add(ModelBuilder.statement(resource(statement.getSubject()),
          ModelBuilder.predicate(statement.getPredicate().stringValue()), value(statement.getObject()),
          statement.getContext() == null ? null : resource(statement.getContext())));
    }
    return result;
  }

  /**
   * A blank node becomes a resource named "_:" plus its id.
   */
  private static Resource resource(final org.openrdf.model.Resource resource) {
    return ModelBuilder.resource(resource instanceof BNode ? "_:" + resource.stringValue() : resource.stringValue());
  }

  private static Value value(final org.openrdf.model.Value value) {
    if (value instanceof URI) {
      return ModelBuilder.predicate(value.stringValue());
    }
    if (value instanceof org.openrdf.model.Resource) {
      return resource((org.openrdf.model.Resource) value);
    }
    return ModelBuilder.literal(value.stringValue());
  }
}
