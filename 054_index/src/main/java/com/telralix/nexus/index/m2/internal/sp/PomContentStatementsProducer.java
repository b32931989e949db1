/*
 * Indexes the contents of unclassified POM files. parse checks the GAV and reads the file from
 * path.file() into a Maven Model using a reader shared across calls. It then marshals that model
 * against an ArtifactBuilder for the path. IO failures are logged at debug level and other
 * failures at warn level, and both give an empty list.
 */
package com.telralix.nexus.index.m2.internal.sp;

import com.telralix.index.api.model.Statement;
import com.telralix.index.maven.StatementsMarshaller;
import com.telralix.index.maven.builder.ArtifactBuilder;
import com.telralix.nexus.index.m2.ItemPath;
import com.telralix.nexus.index.m2.M2StatementsProducer;
import com.telralix.nexus.index.m2.internal.NexusMavenModelBuilder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

import javax.enterprise.inject.Typed;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.maven.gav.Gav;

/**
 * {@link M2StatementsProducer} for indexing POM file contents. This implementation needs access to the POM file itself,
 * hence, it relies on {@link ItemPath#file()} being non-null.
 */
@Singleton
@Typed(M2StatementsProducer.class)
@Named("PomContentStatementsProducer")
public class PomContentStatementsProducer
    extends AbstractLoggingComponent
    implements M2StatementsProducer
{

  /**
   * One reader instance is created per producer and reused by every parse call.
   */
  private final MavenXpp3Reader m_mavenXpp3Reader = new MavenXpp3Reader();

  @Override
  public Collection<Statement> parse( final ItemPath path )
  {
    assert path != null : "Parsed artifact item path must be specified (cannot be null)";
    final Gav gav = path.gav();
    assert gav != null : "Parsed artifact GAV must be specified (cannot be null)";

    if ( !maybeIsAPom( gav ) )
    {
      return Collections.emptyList();
    }

    InputStream is = null;
    try
    {
      is = new BufferedInputStream( new FileInputStream( path.file() ) );
      // A malformed POM makes read throw a non-IO exception, which the generic catch logs as a
      // warning.
      final Model model = m_mavenXpp3Reader.read( is );

      final ArtifactBuilder artifact = NexusMavenModelBuilder.artifact( path );
      // The builder is created only after parsing succeeds, so a broken POM produces no partial
      // artifact statements.
      return StatementsMarshaller.marshalModel( artifact, model );
    }
    catch ( IOException ignore )
    {
      // IO problems are only logged at debug level
      getLogger().debug( String.format( "Skipped indexing of [%s] because [%s].", gav.getName(), ignore.getMessage() ) );
    }
    catch ( Exception ignore )
    {
      getLogger().warn(
          String.format( "Could not index content of [%s] because [%s]. Skipped", gav.getName(), ignore.getMessage() ) );
    }
    finally
    {
      // is stays null when the FileInputStream could not be opened, for example for a missing
      // file, and then nothing needs closing.
      if ( is != null )
      {
        try
        {
          is.close();
        }
        catch ( Exception e )
        {
          getLogger().error( "Could not close POM file properly.", e );
        }
      }
    }

    return Collections.emptyList();
  }

  /**
   * Maybe is a pom? Only unclassified "pom" files that are neither hash nor signature.
   */
  private boolean maybeIsAPom( final Gav gav )
  {
    // The extension match is case-sensitive: "pom" with a null classifier passes, while "POM" or a
    // classified "pom" such as classifier "sources" is skipped.
    return "pom".equals( gav.getExtension() ) && gav.getClassifier() == null && !gav.isHash() && !gav.isSignature();
  }

}
