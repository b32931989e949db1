/*
 * Turns a free-form search request into index conditions on one predicate. The "p" parameter names
 * the predicate, either as a full URI when it has a colon or as a local name tried in three fixed
 * namespaces; "v" supplies an optional literal and "t" picks how it is compared. Each candidate
 * predicate yields one condition of the chosen type, and the conditions come back as an array. A
 * missing or invalid predicate gives null, while an unknown type is rejected as a bad request.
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

@Named
@Singleton
@Path( "/search/m2/freeform" )
public class M2SearchFreeForm
    extends AbstractM2Search
    implements PlexusResource
{
    public final static String RESOURCE_URI = "/search/m2/freeform";

    public M2SearchFreeForm()
    {
        super();
    }

    @Inject
    public M2SearchFreeForm( SearcherRegistry searcherRegistry, RepositoryRegistry repositoryRegistry,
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

        // Without a predicate nothing can be searched, so null is returned rather than an error.
        if ( predicate == null )
        {
            return null;
        }
        
        String value = form.getFirstValue( "v" );

        if ( value != null )
        {
            // The value arrives percent-encoded, so it is decoded once here before it becomes a
            // literal.
            value = Reference.decode( value );
        }

        String type = form.getFirstValue( "t" );

        // fallback
        if ( type == null )
        {
            // With no explicit type, a request with only "p" checks that the predicate is present
            // at all, and one that also has "v" compares for equality.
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
            // A colon marks a full URI, which is normalised to its ASCII form and validated as a
            // whole.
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

                // Parsing the name as the fragment of a throwaway URN makes java.net.URI
                // percent-decode it, so "art%49d" comes back as "artId"; the decoded name is
                // validated again because decoding can change it.
                java.net.URI decoder = new java.net.URI( "urn:decode#" + predicate );

                predicate = decoder.getFragment();

                UriValidator.assertLocalNameValid( "Searched key", predicate );

                // The same local name is searched under three namespaces, giving three predicates
                // for one request.
                predicates.add( ModelBuilder.predicate( "urn:nexus/user#", predicate ) );
                predicates.add( ModelBuilder.predicate( "urn:nexus/repository#", predicate ) );
                predicates.add( ModelBuilder.predicate( "urn:maven#", predicate ) );
            }
        }
        catch ( URISyntaxException e )
        {
            // Bad URI syntax or a failed validation is treated like a missing predicate and yields
            // null.
            return null;
        }
        catch ( java.lang.AssertionError e )
        {
            return null;
        }

        Collection<Condition> conditions = new ArrayList<Condition>();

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

        // The predicate list always holds one or three entries here, so no conditions means the
        // type matched none of the four names, for example t=contains.
        if ( conditions.size() > 0 )
        {
            return conditions.toArray( new Condition[conditions.size()] );
        }

        // not supported, as in bad request
        throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Specified search type not supported" );
    }
}
