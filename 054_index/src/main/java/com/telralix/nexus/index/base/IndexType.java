/*
 * Wraps a non-blank string as a value type naming a kind of index. Equality, hashing and toString
 * all go through that string, so two instances built from the same text are interchangeable as map
 * keys and give the same text in identity strings.
 */
package com.telralix.nexus.index.base;

public class IndexType
{

    /**
     * Shared constant for the "local" type, used by the identity factories when no type is given.
     */
    public static final IndexType LOCAL = indexType( "local" );

    private final String m_indexType;

    public IndexType( String indexType )
    {
        // The null and blank checks are assertions, so they run only when assertions are enabled.
        assert indexType != null : "Index type must be specified (cannot be null)";
        assert indexType.trim().length() > 0 : "Index type must be specified (cannot be empty)";
        m_indexType = indexType;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof IndexType ) )
        {
            return false;
        }

        IndexType indexType = (IndexType) o;

        // The comparison is on the exact, case-sensitive text, so "local" and "Local" are
        // different types.
        return m_indexType.equals( indexType.m_indexType );
    }

    @Override
    public int hashCode()
    {
        return m_indexType.hashCode();
    }

    @Override
    public String toString()
    {
        return m_indexType;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Static factory methods
    // //////////////////////////////////////////////////////////////////////////

    public static IndexType indexType( String indexType )
    {
        return new IndexType( indexType );
    }

}
