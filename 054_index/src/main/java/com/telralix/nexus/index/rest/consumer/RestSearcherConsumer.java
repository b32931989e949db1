/*
 * Implements Searcher against a remote publisher. It holds an identity, a description and a search
 * URL, which is resolved once from the normalized base URI and the repository id. search only
 * creates a RestSearcherConsumerQuery for that URL and condition; no request is made until the
 * query is used. Equality and hashing go by identity.
 */
package com.telralix.nexus.index.rest.consumer;

import com.telralix.index.api.Query;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.nexus.index.rest.model.SearchProtocol;

import java.net.URI;

import org.restlet.data.Reference;

/**
 * Consumer of an searcher publisher. Used as a client watching a REST resource and converting the returned JSON payload
 * to a java model.
 */
public class RestSearcherConsumer
    implements Searcher
{
    private final Resource m_identity;

    private final String m_description;

    /**
     * Absolute search URL handed to each query created by search.
     */
    private final Reference m_reference;

    public RestSearcherConsumer( final Resource identity, final String description, final URI publisherBaseUri,
                                 final String repositoryId )
    {
        assert identity != null : "Rest searcher consumer identity must be provided (cannot be null)";
        assert description != null : "Rest searcher must have a description (cannot be null)";
        assert publisherBaseUri != null : "Publisher base URI must be provided (cannot be null)";
        assert repositoryId != null : "Repository id must be provided (cannot be null)";
        m_identity = identity;
        m_description = description;
        // The protocol path is resolved against the normalized base, so a trailing slash on the
        // base decides whether its last segment is kept.
        m_reference =
            new Reference( new Reference( publisherBaseUri.normalize().toASCIIString() ),
                SearchProtocol.uri( repositoryId ) ).getTargetRef();
    }

    /* Base */

    @Override
    public Resource identity()
    {
        return m_identity;
    }

    @Override
    public String description()
    {
        return m_description;
    }

    /**
     * No connection is held; each query opens its own client per request.
     */
    @Override
    public void dispose()
    {
        /* Nothing to be disposed here */
    }

    /* Searching */

    @Override
    public Query search( final Condition condition )
    {
        // Makes no network call, and a null condition is passed through unchanged.
        return new RestSearcherConsumerQuery( m_reference, condition );
    }

    /* Identity */

    @Override
    public boolean equals( final Object o )
    {
        if ( this == o )
        {
            return true;
        }
        // Any Searcher with an equal identity is equal, matching hashCode's use of identity.
        if ( !( o instanceof Searcher ) )
        {
            return false;
        }
        final Searcher that = (Searcher) o;
        return this.identity().equals( that.identity() );
    }

    @Override
    public int hashCode()
    {
        return this.identity().hashCode();
    }

    @Override
    public String toString()
    {
        // Formats as the identity's string followed by the resolved search URL in parentheses.
        return String.format( "%s (%s)", this.identity().toString(), m_reference );
    }
}
