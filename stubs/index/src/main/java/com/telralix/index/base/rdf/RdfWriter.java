/*
 * Stand-in for the outside RDF index library: writes statements as Turtle.
 */
package com.telralix.index.base.rdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.model.URI;
import com.telralix.index.api.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

public final class RdfWriter
{
  private RdfWriter() {
  }

  public static void toTurtle(final Collection<Statement> statements, final OutputStream output) throws IOException {
    ValueFactory factory = ValueFactoryImpl.getInstance();
    RDFWriter writer = Rio.createWriter(RDFFormat.TURTLE, output);
    try {
      writer.startRDF();
      for (Statement statement : statements) {
        writer.handleStatement(factory.createStatement(resource(factory, statement.subject()),
            factory.createURI(statement.predicate().stringValue()), value(factory, statement.value())));
      }
      writer.endRDF();
    }
    catch (RDFHandlerException e) {
      throw new IOException("Cannot write Turtle: " + e.getMessage(), e);
    }
  }

  private static org.openrdf.model.Resource resource(final ValueFactory factory, final Resource resource) {
    String value = resource.stringValue();
    return value.startsWith("_:") ? factory.createBNode(value.substring(2)) : factory.createURI(value);
  }

  private static org.openrdf.model.Value value(final ValueFactory factory, final Value value) {
    if (value instanceof URI || value instanceof Resource) {
      return resource(factory, (Resource) value);
    }
    return factory.createLiteral(value.stringValue());
  }
}
