/*
 * Serves an item's content by streaming it from an indexer chosen by an item attribute.
 * generateContent looks the indexer up in the registry, then starts a task on a shared thread
 * pool. That task writes the indexer's content into one end of a pipe while the returned locator
 * reads from the other end, so content is produced as it is consumed. The task and the reader
 * share a failure holder: a write error is recorded there and turned into an IOException when the
 * reader reaches the end of the pipe.
 */
package com.telralix.nexus.index.m2.internal;

import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerRegistry;
import com.telralix.index.base.ContentPublisher;
import com.telralix.index.base.ModelBuilder;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.item.ContentGenerator;
import org.sonatype.nexus.proxy.item.ContentLocator;
import org.sonatype.nexus.proxy.item.DefaultStorageFileItem;
import org.sonatype.nexus.proxy.item.PreparedContentLocator;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;

@Named (IndexContentGenerator.ID)
public class IndexContentGenerator implements ContentGenerator
{

  public static final String ID = "IndexContentGenerator";

  public static final String INDEXER_ID = ID +".indexerId";
  
  // Shared by every instance and every call; a cached pool makes a new thread when none is idle,
  // so each concurrent request gets its own writer task.
  private static final ExecutorService m_executor = Executors.newCachedThreadPool();
  
  @Inject
  private IndexerRegistry m_indexerRegistry;

  @Override
  public String getGeneratorId()
  {
    return ID;
  }
  
  @Override
  public ContentLocator generateContent( Repository repository, String path, StorageFileItem item ) throws StorageException
  {
    
    // The indexer id comes from the item's attributes under INDEXER_ID, so an item stored without
    // that attribute cannot be generated.
    String indexerId = item.getAttributes().get( INDEXER_ID );
    
    if( indexerId == null )
    {
      throw new StorageException( "Index content generator is misconfigured (missing indexer id)." );
    }
    
    Indexer indexer = m_indexerRegistry.indexer( ModelBuilder.resource( indexerId ) );
    
    if( indexer == null )
    {
      throw new StorageException( String.format( "Could not locate indexer [%s].", indexerId ) );
    }

    try
    {
      // The writer runs on another thread because reading and writing one pipe from a single
      // thread can block forever once the pipe's buffer fills.
      final PipedOutputStream pos = new PipedOutputStream();
      final PipedInputStream  pis = new PipedInputStream(pos);
      final AtomicReference<IOException> failure = new AtomicReference<IOException>();
      
      m_executor.submit( new Runnable() {
        
        @Override
        public void run()
        {
          Writer writer = new OutputStreamWriter(pos);
          try
          {
            // Indexers that cannot publish content yield the literal text "Not supported" instead
            // of an error.
            if( indexer instanceof ContentPublisher )
            {
              ((ContentPublisher) indexer).writeContent(writer);
            }
            else
            {
              writer.append("Not supported");
            }
          }
          catch( IOException e )
          {
            // Kept for the reader, whose read at the end of the pipe then fails instead of
            // reaching a clean end.
            failure.set( e );
            // The failure is stored before the finally block closes the writer, so the reader can
            // already see it when the pipe reports its end.
            throw new RuntimeException(String.format("Could not generate the index content for [%s]", indexerId), e);
          }
          finally
          {
            try
            {
              // Closing the writer ends the pipe, so the reader reaches its end on success and
              // failure alike.
              writer.close();
            }
            catch ( Exception ignore )
            {
              
            }
          }
          
        }
      });
      
      // Unknown length
      item.setLength( -1 );
      
      // No real modification time, use the current time
      ((DefaultStorageFileItem) item).setModified( System.currentTimeMillis() );
      
      // Wraps the pipe so that both read forms report a generation failure instead of a normal end
      // of stream.
      return new PreparedContentLocator( new FilterInputStream( pis )
      {
        @Override
        public int read() throws IOException
        {
          return checked( super.read() );
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
          return checked( super.read( b, off, len ) );
        }

        private int checked( int n ) throws IOException
        {
          // Only an end-of-stream result is turned into an error, so data written before the
          // failure is still delivered, and a clean run returns -1 as usual.
          if ( n < 0 && failure.get() != null )
          {
            throw new IOException( String.format( "Could not generate the index content for [%s]", indexerId ),
                                   failure.get() );
          }
          return n;
        }
      }, "text/plain" );
    }
    catch( IOException e )
    {
      // Only connecting the pipe can fail here; generation errors come out later through the
      // stream.
      throw new StorageException( String.format("Could not generate the index content for [%s]", indexerId), e );
    }
  }

}
