/*
 * Turns a coordinate search request into one index condition. Each of the "g", "a", "v", "e" and
 * "c" form values that is present adds a match on group id, artifact id, version, extension or
 * classifier. The matches are joined with AND in that order, and the combined condition is
 * returned as a one-element array.
 */
package com.telralix.nexus.index.m2.internal.rest.search;

import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.QueryBuilder;
import com.telralix.index.maven.MavenQueryBuilder;

import javax.inject.Named;
import javax.inject.Singleton;

import org.restlet.data.Form;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named
@Singleton
public class M2SearchGAV
    extends AbstractM2Search
    implements PlexusResource
{
    public final static String RESOURCE_URI = "/search/m2/gav";

    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    protected Condition[] buildSearchCondition( Form form )
    {
        String groupId = form.getFirstValue( "g" );

        String artifactId = form.getFirstValue( "a" );

        String version = form.getFirstValue( "v" );

        String extension = form.getFirstValue( "e" );

        String classifier = form.getFirstValue( "c" );

        // Stays null until the first present parameter; each later one wraps the result so far, so
        // g=org.foo, a=bar and v=1.0 give and(and(group, artifact), version).
        Condition result = null;

        if ( groupId != null )
        {
            result = MavenQueryBuilder.artifactsWith().groupId( groupId );
        }

        if ( artifactId != null )
        {
            // A missing group id leaves result null here, so the artifact id match starts the
            // chain on its own instead of being ANDed.
            if ( result == null )
            {
                result = MavenQueryBuilder.artifactsWith().artifactId( artifactId );
            }
            else
            {
                result = QueryBuilder.and( result, MavenQueryBuilder.artifactsWith().artifactId( artifactId ) );
            }
        }

        if ( version != null )
        {
            if ( result == null )
            {
                result = MavenQueryBuilder.artifactsWith().version( version );
            }
            else
            {
                result = QueryBuilder.and( result, MavenQueryBuilder.artifactsWith().version( version ) );
            }
        }

        if ( extension != null )
        {
            if ( result == null )
            {
                result = MavenQueryBuilder.artifactsWith().extension( extension );
            }
            else
            {
                result = QueryBuilder.and( result, MavenQueryBuilder.artifactsWith().extension( extension ) );
            }
        }

        if ( classifier != null )
        {
            if ( result == null )
            {
                result = MavenQueryBuilder.artifactsWith().classifier( classifier );
            }
            else
            {
                result = QueryBuilder.and( result, MavenQueryBuilder.artifactsWith().classifier( classifier ) );
            }
        }

        // No coordinate parameter at all gives null instead of an empty array.
        if ( result == null )
        {
            return null;
        }

        return new Condition[] { result };
    }
}
