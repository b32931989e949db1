/*
 * Decorates a main indexer, to which the wrapper base class delegates, with a second indexer for
 * custom metadata that callers fetch separately. Content publishing goes to the main indexer when
 * it can publish. Equality combines the base class's comparison with the custom metadata indexer.
 */
package com.telralix.nexus.index.base;

import com.telralix.index.api.Indexer;
import com.telralix.index.base.ContentPublisher;
import com.telralix.index.base.wrapper.WrapperIndexer;

import java.io.IOException;
import java.io.Writer;

public class NexusIndexer extends WrapperIndexer implements ContentPublisher
{

    private final Indexer m_customMetadataIndexer;

    /**
     * Package-private, so code outside this package builds instances through nexusIndexer. The
     * custom metadata indexer is required, though the null check runs only when assertions are
     * enabled.
     */
    NexusIndexer( Indexer mainIndexer, Indexer customMetadataIndexer )
    {
        super( mainIndexer );
        assert customMetadataIndexer != null : "Custom metadata indexer must be specified (cannot be null)";
        m_customMetadataIndexer = customMetadataIndexer;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Indexing
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void writeContent( Writer writer )
        throws IOException
    {
        Indexer delegate = delegate();
        if ( delegate instanceof ContentPublisher )
        {
            ( (ContentPublisher) delegate ).writeContent( writer );
        }
        else
        {
            // When the delegate cannot publish, a fixed text is written to the writer instead of
            // content, and no exception is thrown.
            writer.append( "Not supported" );
        }
    }

    public Indexer customMetadataIndexer()
    {
        return m_customMetadataIndexer;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof NexusIndexer ) )
        {
            return false;
        }
        // Both parts must match: the delegate comparison done by the base class and the custom
        // metadata indexer.
        if ( !super.equals( o ) )
        {
            return false;
        }

        NexusIndexer that = (NexusIndexer) o;

        return m_customMetadataIndexer.equals( that.m_customMetadataIndexer );
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // The 31-multiplier combination keeps hashCode consistent with equals, which compares the
        // same two parts.
        result = 31 * result + m_customMetadataIndexer.hashCode();
        return result;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Static factory methods
    // //////////////////////////////////////////////////////////////////////////

    public static NexusIndexer nexusIndexer( Indexer mainIndexer, Indexer customMetadataIndexer )
    {
        return new NexusIndexer( mainIndexer, customMetadataIndexer );
    }

}
