/*
 * Gives a repository's searcher its resource identity, built from the repository id and an index
 * type. It uses a searcher namespace, which keeps it apart from the indexer identity built the
 * same way for the same repository. The string value is fixed at construction, and equality and
 * hashing use only that string. Any Resource with an equal string value counts as equal, so a
 * registry lookup with a freshly built identity finds the searcher registered under the same id
 * and type.
 */
package com.telralix.nexus.index.base;

import com.telralix.index.api.model.Resource;
import com.telralix.index.base.ModelBuilder;

public class RepositorySearcherIdentity
    implements Resource
{

    private final Resource m_identity;

    public RepositorySearcherIdentity( String repositoryId, IndexType indexType )
    {
        assert repositoryId != null : "Repository ID must be specified (cannot be null)";
        assert indexType != null : "Index type must be specified (cannot be null)";

        // For repository id "releases" and the local type, the local part is "releases-local",
        // placed under the "urn:nexus/searcher#" namespace.
        m_identity = ModelBuilder.resource( "urn:nexus/searcher#", repositoryId + '-' + indexType );
    }

    // //////////////////////////////////////////////////////////////////////////
    // Identity support
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public String stringValue()
    {
        return m_identity.stringValue();
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof Resource ) )
        {
            return false;
        }

        Resource that = (Resource) o;

        return stringValue().equals( that.stringValue() );
    }

    @Override
    public int hashCode()
    {
        return stringValue().hashCode();
    }

    // //////////////////////////////////////////////////////////////////////////
    // Static factory methods
    // //////////////////////////////////////////////////////////////////////////

    public static RepositorySearcherIdentity searcherIdentity( String repositoryId )
    {
        return new RepositorySearcherIdentity( repositoryId, IndexType.LOCAL );
    }

    // //////////////////////////////////////////////////////////////////////////
    // Object methods
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public String toString()
    {
        return stringValue();
    }

    public static RepositorySearcherIdentity searcherIdentity( String repositoryId, IndexType indexType )
    {
        return new RepositorySearcherIdentity( repositoryId, indexType );
    }

}
