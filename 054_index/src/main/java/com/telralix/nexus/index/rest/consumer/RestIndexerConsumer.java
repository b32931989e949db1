/*
 * Implements Indexer by sending JSON requests to a remote publisher. Indexing goes to one URL;
 * removing statements, subjects, contexts or everything goes to a second. Both URLs are resolved
 * once in the constructor. Each collection operation rebuilds its input with ModelBuilder and
 * wraps it in an IndexRequest or RemoveRequest. delegateRemote serializes that request with the
 * shared XStream, posts it, and turns an error status into IndexerException. Null or empty inputs
 * return at once without a request, while clear always posts. Equality and hashing use identity
 * alone.
 */
package com.telralix.nexus.index.rest.consumer;

import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerException;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.base.ModelBuilder;
import com.telralix.nexus.index.rest.model.IndexProtocol;
import com.telralix.nexus.index.rest.model.IndexRequest;
import com.telralix.nexus.index.rest.model.RemoveRequest;
import com.thoughtworks.xstream.XStream;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.restlet.Client;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Response;
import org.sonatype.plexus.rest.representation.XStreamRepresentation;
import org.sonatype.plexus.rest.xstream.json.JsonOrgHierarchicalStreamDriver;

/**
 * Consumer of an indexer publisher. Used as a client watching a REST resource and converting the returned JSON payload
 * to a java model.
 */
public class RestIndexerConsumer
    implements Indexer
{
    /**
     * Returned by identity() and the sole basis of equals and hashCode.
     */
    private final Resource m_identity;

    /**
     * Normalized base reference, kept so toString can show where this consumer posts.
     */
    private final Reference m_publisherReference;

    /**
     * Target of index requests, resolved against the base when the instance is built.
     */
    private final Reference m_indexingReference;

    /**
     * Single target shared by remove, removeAll, removeContext and clear; the RemoveRequest
     * factory used decides which kind of removal is asked for.
     */
    private final Reference m_removingReference;

    private final XStream m_xStream;

    public RestIndexerConsumer( final Resource identity, final URI publisherBaseUri, final String repositoryId )
    {
        assert identity != null : "Rest indexer consumer identity must be provided (cannot be null)";
        assert publisherBaseUri != null : "Publisher base URI must be provided (cannot be null)";
        assert repositoryId != null : "Repository id must be provided (cannot be null)";
        m_identity = identity;
        // normalize removes "." and ".." segments before the base serves as the root for resolving
        // both protocol paths.
        m_publisherReference = new Reference( publisherBaseUri.normalize().toASCIIString() );
        m_indexingReference =
            new Reference( m_publisherReference, IndexProtocol.uriForIndexing( repositoryId ) ).getTargetRef();
        m_removingReference =
            new Reference( m_publisherReference, IndexProtocol.uriForRemoving( repositoryId ) ).getTargetRef();
        m_xStream = new XStream( new JsonOrgHierarchicalStreamDriver() );
        m_xStream.setMode( XStream.NO_REFERENCES );
        // Annotations of the protocol requests and of the ModelBuilder model types are registered
        // so both serialize with their configured names.
        m_xStream.processAnnotations( IndexProtocol.serializables() );
        m_xStream.processAnnotations( ModelBuilder.serializables() );
    }

    /* Base */

    @Override
    public Resource identity()
    {
        return m_identity;
    }

    /**
     * No connection is held between calls, because every request creates its own Client.
     */
    @Override
    public void dispose()
    {
        /* Nothing to be disposed here */
    }

    /* Indexing */

    @Override
    public RestIndexerConsumer index( final Statement... statements )
        throws IndexerException
    {
        // Forwards to the collection overload only for a non-empty array, so null or empty input
        // sends nothing.
        if ( !( statements == null || statements.length == 0 ) )
        {
            return index( Arrays.asList( statements ) );
        }
        return this;
    }

    @Override
    public RestIndexerConsumer index( final Collection<? extends Statement> statements )
        throws IndexerException
    {
        // Null or empty input returns this without contacting the server.
        if ( !( statements == null || statements.isEmpty() ) )
        {
            // Statements are copied into ModelBuilder form before being wrapped in an IndexRequest
            // and posted to the indexing URL.
            return this.delegateRemote( m_indexingReference, IndexRequest.statements( this
                .serializableStatements( statements ) ) );
        }
        return this;
    }

    @Override
    public RestIndexerConsumer remove( final Statement... statements )
        throws IndexerException
    {
        if ( !( statements == null || statements.length == 0 ) )
        {
            return remove( Arrays.asList( statements ) );
        }
        return this;
    }

    @Override
    public RestIndexerConsumer remove( final Collection<? extends Statement> statements )
        throws IndexerException
    {
        if ( !( statements == null || statements.isEmpty() ) )
        {
            // Same copy step as indexing, but wrapped in a RemoveRequest of statements and posted
            // to the removing URL.
            return this.delegateRemote( m_removingReference, RemoveRequest.statements( this
                .serializableStatements( statements ) ) );
        }
        return this;
    }

    @Override
    public Indexer removeAll( final Resource... subjects )
        throws IndexerException
    {
        if ( !( subjects == null || subjects.length == 0 ) )
        {
            return removeAll( Arrays.asList( subjects ) );
        }
        return this;
    }

    @Override
    public Indexer removeAll( final Collection<Resource> subjects )
        throws IndexerException
    {
        if ( !( subjects == null || subjects.isEmpty() ) )
        {
            // Subjects are rebuilt with ModelBuilder and sent as a resource-based RemoveRequest.
            return this.delegateRemote( m_removingReference, RemoveRequest
                .resources( this.serializableResources( subjects ) ) );
        }
        return this;
    }

    @Override
    public Indexer removeContext( final Resource... context )
        throws IndexerException
    {
        if ( !( context == null || context.length == 0 ) )
        {
            return removeContext( Arrays.asList( context ) );
        }
        return this;
    }

    @Override
    public Indexer removeContext( final Collection<Resource> contexts )
        throws IndexerException
    {
        if ( !( contexts == null || contexts.isEmpty() ) )
        {
            // Contexts travel in the same way as subjects, but through the contexts factory of
            // RemoveRequest.
            return this.delegateRemote( m_removingReference, RemoveRequest
                .contexts( this.serializableResources( contexts ) ) );
        }
        return this;
    }

    @Override
    public Indexer clear()
        throws IndexerException
    {
        // Takes no input and so has no short-circuit; every call posts a request to remove all
        // statements.
        return this.delegateRemote( m_removingReference, RemoveRequest.allStatements() );
    }

    /* Identity */

    @Override
    public boolean equals( final Object o )
    {
        if ( this == o )
        {
            return true;
        }
        // Any Indexer with an equal identity counts as equal, even one of a different class;
        // hashCode uses the same identity, so the two stay consistent.
        if ( !( o instanceof Indexer ) )
        {
            return false;
        }
        final Indexer that = (Indexer) o;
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
        // Formats as the identity's string followed by the normalized base reference in
        // parentheses.
        return String.format( "%s (%s)", this.identity().toString(), m_publisherReference );
    }

    /* Delegation */

    private RestIndexerConsumer delegateRemote( final Reference reference, final Object payload )
        throws IndexerException
    {
        // Prepare the data
        final Client client = new Client( Protocol.HTTP );
        // A fresh client and write-only representation are made on each call; the payload is
        // serialized with the shared XStream.
        final XStreamRepresentation representation =
            new XStreamRepresentation( m_xStream, null, MediaType.APPLICATION_JSON );
        representation.setPayload( payload );
        // Post it
        final Response response = this.post( client, reference, representation );
        // Only error statuses throw; on any other status this is returned for chaining.
        if ( response.getStatus().isError() )
        {
            throw new IndexerException( response.getStatus().toString() );
        }
        return this;
    }

    /**
     * Each statement is rebuilt from its subject, predicate and value through ModelBuilder, so the
     * objects serialized are ModelBuilder's types, whatever Statement implementation the caller
     * passed. Null gives an empty list.
     */
    private List<Statement> serializableStatements( final Collection<? extends Statement> statements )
    {
        if ( statements == null )
        {
            return Collections.<Statement> emptyList();
        }
        final List<Statement> serializables = new ArrayList<Statement>();
        for ( final Statement statement : statements )
        {
            serializables.add( ModelBuilder.statement( ModelBuilder.resource( statement.subject() ), ModelBuilder
                .predicate( statement.predicate() ), ModelBuilder.value( statement.value() ) ) );
        }
        return serializables;
    }

    /**
     * Each resource is rebuilt with ModelBuilder.resource for the same reason; null gives an empty
     * list.
     */
    private List<Resource> serializableResources( final Collection<? extends Resource> resources )
    {
        if ( resources == null )
        {
            return Collections.<Resource> emptyList();
        }
        final List<Resource> serializables = new ArrayList<Resource>();
        for ( final Resource resource : resources )
        {
            serializables.add( ModelBuilder.resource( resource ) );
        }
        return serializables;
    }

    /**
     * Package-private so that all posting in this class passes through one method.
     */
    Response post( final Client client, final Reference reference, final XStreamRepresentation representation )
    {
        return client.post( reference, representation );
    }
}
