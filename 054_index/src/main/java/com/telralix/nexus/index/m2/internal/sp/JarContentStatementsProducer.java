/*
 * Base for producers that index what is inside an archive. parse(ItemPath) filters out items that
 * cannot be a JAR and retrieves the item from its repository. It wraps the item's stream in a
 * JarInputStream, hands that to the subclass's parse, then closes the stream whatever happens. Any
 * failure is logged and turns into an empty list.
 */
package com.telralix.nexus.index.m2.internal.sp;

import com.telralix.index.api.model.Statement;
import com.telralix.nexus.index.m2.ItemPath;
import com.telralix.nexus.index.m2.M2StatementsProducer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.jar.JarInputStream;

import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.gav.Gav;

/**
 * {@link M2StatementsProducer} for indexing JAR contents. The JAR is retrieved from the item's repository and its
 * stream handed to {@link #parse(ItemPath, JarInputStream)}.
 */
public abstract class JarContentStatementsProducer
    extends AbstractLoggingComponent
    implements M2StatementsProducer
{

  @Override
  public Collection<Statement> parse( final ItemPath path )
  {
    assert path != null : "Parsed artifact item path must be specified (cannot be null)";
    final Gav gav = path.gav();
    assert gav != null : "Parsed artifact GAV must be specified (cannot be null)";

    if ( !maybeIsAJar( gav ) )
    {
      return Collections.emptyList();
    }

    JarInputStream jis = null;
    InputStream is = null;
    try
    {
      // An item that is not a StorageFileItem raises ClassCastException, which the generic handler
      // below logs at warn level.
      final StorageFileItem storageFileItem =
          (StorageFileItem) path.repository().retrieveItem( false, new ResourceStoreRequest( path.path(), true ) );

      is = storageFileItem.getInputStream();
      jis = new JarInputStream( is );
      // The finally block runs only after the subclass returns, so the subclass must finish
      // reading the stream inside this call.
      return parse( path, jis );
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
      // Closing the JarInputStream also closes the stream it wraps; is is closed directly only
      // when the JarInputStream could not be constructed.
      if ( jis != null || is != null )
      {
        try
        {
          if ( jis != null )
          {
            jis.close();
          }
          else
          {
            is.close();
          }
        }
        catch ( Exception e )
        {
          getLogger().error( "Could not close jar file properly.", e );
        }
      }
    }

    return Collections.emptyList();
  }
  
  /**
   * Implementations read entries from jis, which the caller owns and closes; an IOException thrown
   * here is logged at debug level and yields an empty list.
   */
  protected abstract Collection<Statement> parse( final ItemPath path, JarInputStream jis )
      throws IOException;

  /**
   * Maybe is a jar? Excludes hashes, signatures, POMs and XML files.
   */
  private boolean maybeIsAJar( final Gav gav )
  {
    // Comparisons are case-insensitive, so "jar", "war" or "zip" pass while "POM" or "Xml" are
    // excluded; any hash or signature type is rejected whatever the extension.
    return gav.getHashType() == null && gav.getSignatureType() == null && !"pom".equalsIgnoreCase( gav.getExtension() )
        && ( !"md5".equalsIgnoreCase( gav.getExtension() ) ) && ( !"sha1".equalsIgnoreCase( gav.getExtension() ) )
        && ( !"asc".equalsIgnoreCase( gav.getExtension() ) && ( !"xml".equalsIgnoreCase( gav.getExtension() ) ) );
  }

}
