/*
 * Stand-in for the outside RDF index library: reads statements from Turtle.
 */
package com.telralix.index.base.rdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import com.telralix.index.api.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;

public final class RdfParser
{
  private RdfParser() {
  }

  /**
   * Relative URIs of the text resolve against the base URI.
   */
  public static Collection<Statement> fromTurtle(final InputStream input, final String baseUri) throws IOException {
    RDFParser parser = Rio.createParser(RDFFormat.TURTLE);
    StatementCollector collector = new StatementCollector();
    parser.setRDFHandler(collector);
    try {
      parser.parse(input, baseUri);
    }
    catch (RDFParseException | RDFHandlerException e) {
      throw new IOException("Cannot parse Turtle: " + e.getMessage(), e);
    }
    return RdfUnmarshaller.toIndexerStatements(collector.getStatements());
  }
}
