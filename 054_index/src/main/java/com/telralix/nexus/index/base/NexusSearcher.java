/*
 * Pairs a main searcher, held by the wrapper base class, with a separate searcher for custom
 * metadata, mirroring the indexer decorator in the same package. Equality and hashing combine the
 * base class's result with the custom metadata searcher, so two instances match only when both
 * parts match.
 */
package com.telralix.nexus.index.base;

import com.telralix.index.api.Searcher;
import com.telralix.index.base.wrapper.WrapperSearcher;

public class NexusSearcher
    extends WrapperSearcher
{

    private final Searcher m_customMetadataSearcher;

    /**
     * Package-private, so callers use nexusSearcher. The custom metadata searcher is required,
     * though the null check runs only when assertions are enabled.
     */
    NexusSearcher( Searcher mainSearcher, Searcher customMetadataSearcher )
    {
        super( mainSearcher );
        assert customMetadataSearcher != null : "Custom metadata searcher must be specified (cannot be null)";
        m_customMetadataSearcher = customMetadataSearcher;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Searching
    // //////////////////////////////////////////////////////////////////////////

    public Searcher customMetadataSearcher()
    {
        return m_customMetadataSearcher;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof NexusSearcher ) )
        {
            return false;
        }
        if ( !super.equals( o ) )
        {
            return false;
        }

        NexusSearcher that = (NexusSearcher) o;

        return m_customMetadataSearcher.equals( that.m_customMetadataSearcher );
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Hashes the same two parts that equals compares, so equal instances always produce equal
        // hash codes.
        result = 31 * result + m_customMetadataSearcher.hashCode();
        return result;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Static factory methods
    // //////////////////////////////////////////////////////////////////////////

    public static NexusSearcher nexusSearcher( Searcher mainSearcher, Searcher customMetadataSearcher )
    {
        return new NexusSearcher( mainSearcher, customMetadataSearcher );
    }

}
