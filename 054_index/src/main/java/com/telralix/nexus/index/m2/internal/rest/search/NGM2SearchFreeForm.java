/*
 * Turns a free-form search request into index conditions on one predicate, answering on a separate
 * URI from the plain free-form search. The "p" parameter is read as a full URI when it has a colon
 * or as a local name tried in three namespaces, "v" is an optional percent-encoded literal and "t"
 * selects the comparison. Every failure is thrown as a bad request. A missing or invalid predicate
 * goes through badRequest, which attaches an error body carrying the cause's message, and an
 * unknown type raises a plain ResourceException.
 */
package com.telralix.nexus.index.m2.internal.rest.search;

import com.telralix.index.api.SearcherRegistry;
import com.telralix.index.api.model.URI;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.ModelBuilder;
import com.telralix.index.base.QueryBuilder;
import com.telralix.index.base.UriValidator;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Path;

import org.restlet.data.Form;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.nexus.proxy.access.NexusItemAuthorizer;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.plexus.rest.resource.error.ErrorMessage;
import org.sonatype.plexus.rest.resource.error.ErrorResponse;

@Named
@Singleton
@Path( "/search/m2/ngfreeform" )
public class NGM2SearchFreeForm
    extends AbstractNGM2Search
    implements PlexusResource
{
    public final static String RESOURCE_URI = "/search/m2/ngfreeform";

    public NGM2SearchFreeForm()
    {
        super();
    }

    @Inject
    public NGM2SearchFreeForm( SearcherRegistry searcherRegistry, RepositoryRegistry repositoryRegistry,
                             NexusItemAuthorizer nexusItemAuthorizer )
    {
        super( searcherRegistry, repositoryRegistry, nexusItemAuthorizer );
    }

    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    protected Condition[] buildSearchCondition( Form form )
        throws ResourceException
    {
        String predicate = form.getFirstValue( "p" );

        if ( predicate == null )
        {
            // Unlike the plain free-form search, a missing predicate is an error here; its message
            // reaches the client through the error body.
            throw badRequest( new IllegalArgumentException( "Predicate must not be empty." ) );
        }
        
        String value = form.getFirstValue( "v" );

        if ( value != null )
        {
            value = Reference.decode( value );
        }

        String type = form.getFirstValue( "t" );

        // fallback
        if ( type == null )
        {
            // The default type is a presence check when only "p" is given, and equality when "v"
            // is also present.
            if ( value == null )
            {
                // the default
                type = "bound";
            }
            else
            {
                // the default
                type = "equal";
            }
        }

        Collection<URI> predicates = new ArrayList<URI>();

        // may be a URI
        try
        {
            // A colon means the key is a full URI, checked and normalised to ASCII; otherwise it
            // is a local name.
            if ( predicate.contains( ":" ) )
            {
                java.net.URI uri = new java.net.URI( predicate );

                String pred = uri.toASCIIString();

                UriValidator.assertUriValid( "Searched key", pred );

                predicates.add( ModelBuilder.predicate( pred ) );
            }
            else
            {
                // may be a fragment
                UriValidator.assertLocalNameValid( "Searched key", predicate );

                // The fragment of a dummy URN is returned percent-decoded, so the local name is
                // checked both before and after decoding.
                java.net.URI decoder = new java.net.URI( "urn:decode#" + predicate );

                predicate = decoder.getFragment();

                UriValidator.assertLocalNameValid( "Searched key", predicate );

                predicates.add( ModelBuilder.predicate( "urn:nexus/user#", predicate ) );
                predicates.add( ModelBuilder.predicate( "urn:nexus/repository#", predicate ) );
                predicates.add( ModelBuilder.predicate( "urn:maven#", predicate ) );
            }
        }
        catch ( URISyntaxException e )
        {
            // Syntax and validation failures become 400 responses that carry the underlying
            // message instead of returning null.
            throw badRequest( e );
        }
        catch ( java.lang.AssertionError e )
        {
            throw badRequest( e );
        }

        Collection<Condition> conditions = new ArrayList<Condition>();

        // Each predicate gets at most one condition because the four type names are distinct; an
        // unknown type adds none, which leaves the list empty and leads to the rejection below.
        for ( URI searchPredicate : predicates )
        {
            if ( "bound".equalsIgnoreCase( type ) )
            {
                conditions.add( QueryBuilder.has( searchPredicate ) );
            }

            if ( "equal".equalsIgnoreCase( type ) )
            {
                conditions.add( QueryBuilder.eq( searchPredicate, ModelBuilder.literal( value ) ) );
            }

            if ( "notEqual".equalsIgnoreCase( type ) )
            {
                conditions.add( QueryBuilder.not( QueryBuilder.eq( searchPredicate, ModelBuilder.literal( value ) ) ) );
            }

            if ( "matches".equalsIgnoreCase( type ) )
            {
                conditions.add( QueryBuilder.matches( searchPredicate, ModelBuilder.literal( value ) ) );
            }
        }

        if ( conditions.size() > 0 )
        {
            return conditions.toArray( new Condition[conditions.size()] );
        }

        // not supported, as in bad request
        throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Specified search type not supported" );
    }

    /**
     * Wraps a cause in a 400 exception whose error response holds one message with id "search" and
     * the cause's text, so the client sees why the query was refused.
     */
    private PlexusResourceException badRequest( Throwable cause )
    {
        ErrorResponse errorResponse = new ErrorResponse();
        ErrorMessage error = new ErrorMessage();

        error.setId( "search" );
        error.setMsg( cause.getMessage() );

        errorResponse.addError( error );

        return new PlexusResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Illegal search query", cause, errorResponse );
    }
}
