package com.telralix.nexus.index.m2.internal.sp;

import com.telralix.index.api.model.Statement;
import com.telralix.index.base.rdf.RdfUnmarshaller;
import com.telralix.index.maven.MavenModelBuilder;
import com.telralix.index.maven.model.ArtifactId;
import com.telralix.index.maven.model.GroupId;
import com.telralix.index.maven.model.Version;
import com.telralix.nexus.index.m2.ItemPath;
import com.telralix.nexus.index.m2.M2StatementsProducer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.enterprise.inject.Typed;
import javax.inject.Named;
import javax.inject.Singleton;

import org.openrdf.model.BNode;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.RDFParserBase;
import org.openrdf.rio.helpers.StatementCollector;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.maven.gav.Gav;

/**
 * {@link M2StatementsProducer} for indexing Custom Metadata Resources. This implementation Handles {@link ItemPath}s
 * identified as "Custom Metadata".
 * 
 * @see ItemPath#isPathOfCustomMetadata()
 */
@Singleton
@Typed(M2StatementsProducer.class)
@Named("CustomMetadataStatementsProducer")
public class CustomMetadataStatementsProducer
    extends AbstractLoggingComponent
    implements M2StatementsProducer
{

  /**
   * Parses N3 (as Turtle) or RDF/XML custom metadata into index statements. Every failure is
   * logged and ends in an empty list rather than an exception.
   */
  @Override
  public Collection<Statement> parse( final ItemPath path )
  {
    assert path != null : "Parsed artifact item path must be specified (cannot be null)";
    final Gav gav = path.gav();
    assert gav != null : "Parsed artifact GAV must be specified (cannot be null)";

    // skip if not a path of custom metadata, and does not look like one
    if ( !path.isPathOfCustomMetadata() && !maybeIsCustomMetadata( gav ) )
    {
      return Collections.emptyList();
    }

    InputStream is = null;
    try
    {
      is = new BufferedInputStream( new FileInputStream( path.file() ) );

      // we will use Sesame to parse the content
      final RDFParser rdfParser;
      // n3 is different (based on name)
      if ( gav.getExtension().endsWith( "n3" ) )
      {
        // N3 is parsed as turtle
        rdfParser = Rio.createParser( RDFFormat.TURTLE );
      }
      else
      {
        // otherwise, RDF/XML
        rdfParser = Rio.createParser( RDFFormat.RDFXML );
      }

      if ( rdfParser == null )
      {
        getLogger().warn(
            String.format( "Could not index content of [%s] because parser could not be determined. Skipped",
                gav.getName() ) );
      }

      // only RDF parsers are created above, so the cast holds
      final RDFParserBase baseParser = (RDFParserBase) rdfParser;

      final StatementCollector statementCollector = new StatementCollector();

      baseParser.setRDFHandler( statementCollector );
      // Relative IRIs in the document resolve against this base URI.
      baseParser.parse( is, "urn:nexus/repository#" );

      final Collection<org.openrdf.model.Statement> statements = statementCollector.getStatements();

      // A document with no triples yields an empty list, the same as a failed parse.
      if ( statements != null && !statements.isEmpty() )
      {
        // The file name is passed only to make log messages identify the source item.
        return RdfUnmarshaller.toIndexerStatements( filterResources( statements, gav, path.file().getName() ) );
      }
    }
    catch ( IOException ignore )
    {
      // IO problems are only logged at debug level
      getLogger().debug( String.format( "Skipped indexing of [%s] because [%s].", gav.getName(), ignore.getMessage() ) );
    }
    catch ( Exception ignore )
    {
      // Parse errors from the RDF library land here and are logged at warn level, unlike plain IO
      // errors.
      getLogger().warn(
          String.format( "Could not index content of [%s] because [%s]. Skipped", gav.getName(), ignore.getMessage() ) );
    }
    finally
    {
      if ( is != null )
      {
        try
        {
          is.close();
        }
        catch ( Exception e )
        {
          getLogger().error( "Could not close custom metadata file properly.", e );
        }
      }
    }

    // no statements were parsed
    return Collections.emptyList();
  }

  /**
   * Helper for producers. Determine does the {@link Gav} represents a "likely" RDF custom metadata resource. This
   * implementation consider every N3 or RDF/XML file classified as "metadata" (or "*-metadata") that is NOT hash or
   * signature a likely RDF "custom metadata" one. Artifacts having most "popular" extensions like "jar" will be
   * filtered out here. Preferred usage of this method is as follows: check for
   * {@link ItemPath#isPathOfCustomMetadata()}, then falling back to this heuristic method (that does not need to be
   * full-proof).
   */
  private boolean maybeIsCustomMetadata( final Gav gav )
  {
    // Example: classifier "metadata" or "build-metadata" with extension "n3" or "xml" qualifies.
    // Checksums and signatures of such files do not.
    return (gav.getExtension().endsWith( "n3" ) || gav.getExtension().endsWith( "xml" )) && gav.getClassifier() != null
        && ( "metadata".equals( gav.getClassifier() ) || gav.getClassifier().endsWith( "-metadata" ) )
        && !gav.isHash() && !gav.isSignature();
  }

  /**
   * Filters statements to satisfy sanity constraints: - all non-bNode subject statements must refer to this
   * artifact - all bNode subject statements must be referenced by an above non-bNode statement. Statements violating
   * these are logged and dropped.
   * 
   * @param statements
   * @param gav
   * @param indexedStorageItemDescription
   * @return
   */
  private Collection<org.openrdf.model.Statement> filterResources( final Collection<org.openrdf.model.Statement> statements,
                                                                   final Gav gav,
                                                                   final String indexedStorageItemDescription )
  {
    // Works on a copy so statements can be removed through the iterator without touching the
    // parser's collection.
    final Collection<org.openrdf.model.Statement> filtered = new ArrayList<org.openrdf.model.Statement>();
    filtered.addAll( statements );
    final Collection<Resource> referencedBNodes = new ArrayList<Resource>();

    // Built from the base version, so subjects are matched against the base-version resource
    // rather than a timestamped snapshot version.
    final com.telralix.index.api.model.Resource resource =
        MavenModelBuilder.identify( GroupId.groupId( gav.getGroupId() ), ArtifactId.artifactId( gav.getArtifactId() ),
            Version.version( gav.getBaseVersion() ) );

    Iterator<org.openrdf.model.Statement> it = filtered.iterator();
    while ( it.hasNext() )
    {
      final org.openrdf.model.Statement statement = it.next();
      if ( statement.getSubject() instanceof BNode )
      {
        // blank-node subject statements are checked in the second pass
      }
      else
      {
        // This is a prefix match, so any IRI that starts with the artifact's resource IRI is
        // accepted, including nested ones.
        if ( !statement.getSubject().stringValue().startsWith( resource.stringValue() ) )
        {
          getLogger().warn(
              String.format(
                  "RDF statement [%s] from [%s] could not be indexed as it does not refer to [%s]",
                  statement,
                  indexedStorageItemDescription,
                  resource ) );
          it.remove();
        }
        else if ( statement.getObject() instanceof BNode )
        {
          referencedBNodes.add( (BNode) statement.getObject() );
        }
      }
    }

    // Second pass over the statements that survived the subject check, applied only to blank-node
    // subjects.
    it = filtered.iterator();
    while ( it.hasNext() )
    {
      final org.openrdf.model.Statement statement = it.next();
      if ( statement.getSubject() instanceof BNode && !referencedBNodes.contains( statement.getSubject() ) )
      {
        getLogger().warn(
            String.format(
                "RDF statement [%s] from [%s] could not be indexed as it is not referenced by [%s]",
                statement,
                indexedStorageItemDescription,
                resource ) );
        it.remove();
      }
    }

    return filtered;
  }
}
