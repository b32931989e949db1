/*
 * Runs one search condition against a remote search URL. Each call posts a SearchRequest holding
 * the condition and, optionally, subject checksums, then parses the SearchResponse data as
 * DefaultStatement items. statements() sends no checksums. compareWith sends checksums of the
 * known statements and builds a Difference from the returned statements plus the known subjects
 * that reappear in them. Nothing is cached: every call makes a new client and request.
 */
package com.telralix.nexus.index.rest.consumer;

import com.telralix.index.api.Query;
import com.telralix.index.api.SearcherException;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.ModelBuilder;
import com.telralix.index.base.QueryBuilder;
import com.telralix.index.base.SubjectKnowledge;
import com.telralix.index.base.checksum.SubjectChecksum;
import com.telralix.index.base.comparable.ComparableResult;
import com.telralix.index.base.comparable.Difference;
import com.telralix.index.base.internal.comparable.DefaultDifference;
import com.telralix.index.base.internal.model.DefaultStatement;
import com.telralix.nexus.index.rest.model.SearchProtocol;
import com.telralix.nexus.index.rest.model.SearchRequest;
import com.telralix.nexus.index.rest.model.SearchResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.io.IOException;
import java.util.ArrayList;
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
 * Consumer of an searcher query. Used as a client watching a REST resource and converting the returned JSON payload to
 * a java model.
 */
class RestSearcherConsumerQuery
    implements Query, ComparableResult
{
    private final Reference m_reference;

    /**
     * May be null; it is sent as given, and toString then shows "All statements".
     */
    private final Condition m_condition;

    /**
     * Configured once in the constructor and used both to write the request and to read the
     * response.
     */
    private final XStream m_xStream;

    RestSearcherConsumerQuery( final Reference reference, final Condition condition )
    {
        assert reference != null : "REST searcher reference must be provided (cannot be null)";
        m_reference = reference;
        m_condition = condition;
        m_xStream = new XStream( new JsonOrgHierarchicalStreamDriver() );
        m_xStream.setMode( XStream.NO_REFERENCES );
        // After default security, only the two listed package trees, subpackages included, may be
        // deserialized; the annotation processing below registers the protocol, query grammar and
        // model types.
        XStream.setupDefaultSecurity( m_xStream );
        m_xStream.allowTypesByWildcard( new String[] { "com.telralix.index.**", "com.telralix.nexus.index.rest.model.**" } );
        m_xStream.processAnnotations( SearchProtocol.serializables() );
        m_xStream.processAnnotations( QueryBuilder.serializables() );
        m_xStream.processAnnotations( ModelBuilder.serializables() );
        // Every item of SearchResponse.data is read as DefaultStatement regardless of its element
        // name, so the JSON items carry no type hint.
        m_xStream.registerLocalConverter( SearchResponse.class, "data",
            new CollectionConverter( m_xStream.getMapper() )
            {
                @Override
                protected Object readItem( final HierarchicalStreamReader reader, final UnmarshallingContext context,
                                           final Object current )
                {
                    return context.convertAnother( current, DefaultStatement.class );
                }
            } );
    }

    /* Query */

    @Override
    public Collection<Statement> statements()
        throws SearcherException
    {
        // Null checksums ask the publisher for every statement matching the condition.
        return this.retrieveFromRemote( null );
    }

    /* Comparable */

    public Difference compareWith( final Collection<Statement> knownStatements )
        throws SearcherException
    {
        // Get the not-knownStatements from the remote repository
        final Collection<Statement> newStatements =
            this.retrieveFromRemote( new SubjectKnowledge( knownStatements ).checksums() );
        // Return the difference between the knownStatements and not-knownStatements
        final Collection<Resource> removable = new ArrayList<Resource>();
        // Store knownStatements by subjects resources
        final SubjectKnowledge knownKnowledge = new SubjectKnowledge( knownStatements );
        // For example, with known subjects A and B, if the remote returns statements about B and
        // C, then only B is marked removable, and the difference carries the B and C statements.
        final SubjectKnowledge newKnowledge = new SubjectKnowledge( newStatements );
        for ( final Resource knownSubject : knownKnowledge.subjects() )
        {
            // A known subject is marked removable only when the returned statements mention it;
            // known subjects absent from the reply are left alone.
            if ( newKnowledge.contains( knownSubject ) )
            {
                removable.add( knownSubject );
            }
        }
        return new DefaultDifference( newStatements, removable );
    }

    /* Identity */

    @Override
    public String toString()
    {
        // A null condition is shown as "All statements".
        return m_condition != null ? m_condition.toString() : "All statements";
    }

    /* Querying */

    private Collection<Statement> retrieveFromRemote( final List<SubjectChecksum> checksums )
        throws SearcherException
    {
        // Prepare the data
        final Client client = new Client( Protocol.HTTP );
        final XStreamRepresentation representation =
            new XStreamRepresentation( m_xStream, null, MediaType.APPLICATION_JSON );
        representation.setPayload( new SearchRequest( m_condition, checksums ) );
        // Get the response
        final Response response = this.post( client, representation );
        // Unlike a thrown error, any non-success status, including error statuses, or a missing
        // body, yields an empty list here.
        if ( !response.getStatus().isSuccess() || !response.isEntityAvailable() )
        {
            return Collections.emptyList();
        }
        // Get the statements
        final SearchResponse searcherResponse = new SearchResponse();
        try
        {
            final XStreamRepresentation responseRepresentation =
                new XStreamRepresentation( m_xStream, response.getEntity().getText(), MediaType.APPLICATION_JSON );
            // Fills searcherResponse in place; an IOException from reading the entity is wrapped
            // in SearcherException.
            responseRepresentation.getPayload( searcherResponse );
        }
        catch ( final IOException e )
        {
            throw new SearcherException( e );
        }
        final Collection<Statement> statements = searcherResponse.data;
        // Null or empty data gives an immutable empty list; otherwise the caller gets a read-only
        // view of the parsed statements.
        if ( statements == null || statements.isEmpty() )
        {
            return Collections.emptyList();
        }
        else
        {
            return Collections.unmodifiableCollection( statements );
        }
    }

    /**
     * Always posts to the reference fixed at construction; package-private so that every request
     * of this class passes through it.
     */
    Response post( final Client client, final XStreamRepresentation representation )
    {
        return client.post( m_reference, representation );
    }
}
