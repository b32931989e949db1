/*
 * Turns one repository item into index statements for the artifact itself or for one of its MD5 or
 * SHA-1 checksum files. parse builds an ArtifactBuilder from the path's GAV and then picks a
 * marshaller by item kind. A checksum value is read from disk through readChecksum and chomp.
 * Signatures, custom metadata, other hash types and unreadable checksums all yield an empty list.
 */
package com.telralix.nexus.index.m2.internal.sp;

import com.telralix.index.api.model.Statement;
import com.telralix.index.maven.MavenModelBuilder;
import com.telralix.index.maven.StatementsMarshaller;
import com.telralix.index.maven.builder.ArtifactBuilder;
import com.telralix.index.maven.model.ChecksumValue;
import com.telralix.index.maven.model.Classifier;
import com.telralix.index.maven.model.Extension;
import com.telralix.nexus.index.m2.ItemPath;
import com.telralix.nexus.index.m2.M2StatementsProducer;
import com.telralix.nexus.index.m2.internal.NexusMavenModelBuilder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

import javax.enterprise.inject.Typed;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.IOUtil;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.maven.gav.Gav;

@Singleton
@Typed(M2StatementsProducer.class)
@Named("ArtifactStatementsProducer")
public class ArtifactStatementsProducer
    extends AbstractLoggingComponent
    implements M2StatementsProducer
{

  @Override
  public Collection<Statement> parse( final ItemPath path )
  {
    // Asserts run only with -ea; without them a null path fails at path.gav() with a
    // NullPointerException.
    assert path != null : "Parsed artifact item path must be specified (cannot be null)";
    final Gav gav = path.gav();
    assert path.gav() != null : "Parsed artifact GAV must be specified (cannot be null)";

    // skip indexing custom metadata of artifacts
    if ( path.isPathOfCustomMetadata() )
    {
      // Custom metadata paths are left to CustomMetadataStatementsProducer, which accepts exactly
      // these paths.
      return Collections.emptyList();
    }

    final ArtifactBuilder artifact = NexusMavenModelBuilder.artifact( path );
    // Extension and classifier are set only when the GAV has them, so a null is never passed to
    // Extension.extension or Classifier.classifier.
    if ( gav.getExtension() != null )
    {
      artifact.extension( Extension.extension( gav.getExtension() ) );
    }
    if ( gav.getClassifier() != null )
    {
      artifact.classifier( Classifier.classifier( gav.getClassifier() ) );
    }
    // build statements
    if ( !gav.isSignature() )
    {
      if ( !gav.isHash() )
      {
        // parsing artifact
        return StatementsMarshaller.marshalArtifact( artifact );
      }
      else
      {
        // parsing hash
        if ( Gav.HashType.md5.equals( gav.getHashType() ) )
        {
          // A null value means the checksum could not be read; control then falls through to the
          // empty list instead of emitting an artifact without a value.
          final ChecksumValue value = readChecksum( path );
          if ( value != null )
          {
            artifact.md5Checksum( MavenModelBuilder.md5Checksum().value( value ) );
            return StatementsMarshaller.marshalArtifactMD5Checksum( artifact );
          }
        }
        else if ( Gav.HashType.sha1.equals( gav.getHashType() ) )
        {
          final ChecksumValue value = readChecksum( path );
          if ( value != null )
          {
            artifact.sha1Checksum( MavenModelBuilder.sha1Checksum().value( value ) );
            return StatementsMarshaller.marshalArtifactSHA1Checksum( artifact );
          }
        }
      }
    }
    // we are here means we didn't or could not parse, return empty list
    return Collections.emptyList();
  }

  private ChecksumValue readChecksum( final ItemPath path )
  {
    InputStream is = null;
    try
    {
      is = new BufferedInputStream( new FileInputStream( path.file() ) );

      final String checksumFileContent = IOUtil.toString( is );

      // Example: content "abc123  foo.jar\n" is cut at its last newline to "abc123  foo.jar",
      // trimmed, split on single spaces, and element 0, "abc123", is the checksum; a bare
      // "abc123\n" gives the same value.
      final String checksum = chomp( checksumFileContent ).trim().split( " " )[0];

      return ChecksumValue.checksumValue( checksum );
    }
    catch ( Exception ignore )
    {
      // Any failure while opening, reading or converting the file makes the caller emit no
      // checksum statement.
      return null;
    }
    finally
    {
      IOUtil.close( is );
    }
  }

  public static String chomp( final String str )
  {
    return chomp( str, "\n" );
  }

  public static String chomp( final String str, final String sep )
  {
    // Everything from the last occurrence of sep onward is removed, not only a trailing one:
    // "a\nb" becomes "a". A null str throws NullPointerException.
    final int idx = str.lastIndexOf( sep );
    if ( idx != -1 )
    {
      return str.substring( 0, idx );
    }
    else
    {
      return str;
    }
  }
}
