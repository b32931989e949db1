/*
 * Turns a class search request into an index query: the first "c" form value becomes one condition
 * matching artifacts that contain that class, and the resource reports the URI it answers on.
 */
package com.telralix.nexus.index.m2.internal.rest.search;

import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.maven.MavenQueryBuilder;

import javax.inject.Named;
import javax.inject.Singleton;

import org.restlet.data.Form;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named
@Singleton
public class M2SearchClass
    extends AbstractM2Search
    implements PlexusResource
{
    public final static String RESOURCE_URI = "/search/m2/class";

    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    protected Condition[] buildSearchCondition( Form form )
    {
        String className = form.getFirstValue( "c" );

        // With no "c" parameter no condition array is built and null is returned.
        if ( className != null )
        {
            return new Condition[] { MavenQueryBuilder.artifactsContaining().theClass( className ) };
        }

        return null;
    }
}
