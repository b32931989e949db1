/*
 * Serves a read-only REST resource at /archive_types that returns the archive extensions reported
 * by the injected ArchiveTypeManager, wrapped in an ArchiveTypeListResponse. XStream is set up so
 * each listed extension is written as its own archiveType element, and the resource path is
 * registered with the "anon" protection string.
 */
package com.telralix.nexus.plugins.archive_browser.rest;

import com.telralix.nexus.plugins.archive_browser.ArchiveTypeManager;
import com.telralix.nexus.plugins.archive_browser.rest.dto.ArchiveTypeListResponse;
import com.thoughtworks.xstream.XStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.xstream.AliasingListConverter;

@Named("ArchiveTypeListResource")
@Path("/archive_types")
@Produces( { "application/xml", "application/json" })
@Consumes( { "application/xml", "application/json" })
public class ArchiveTypeListResource
    extends AbstractNexusPlexusResource
    implements PlexusResource
{

    @Inject
    ArchiveTypeManager archiveTypeManager;

    public ArchiveTypeListResource() {
        // Marks the resource as not modifiable, so only the GET handler below serves requests.
        setModifiable( false );
    }

    @Override
    public void configureXStream( XStream xstream )
    {
        xstream.processAnnotations( ArchiveTypeListResponse.class );
        // Writes each string in the response's "data" list under the alias archiveType, for
        // example <archiveType>jar</archiveType>, rather than the default element name.
        xstream.registerLocalConverter( ArchiveTypeListResponse.class, "data", new AliasingListConverter( String.class, "archiveType") );

    }

    @Override
    public Object getPayloadInstance()
    {
        // Returns null because this resource reads no request body.
        return null;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Uses getResourceUri() so the protection applies to the same path this resource serves.
        return new PathProtectionDescriptor( getResourceUri(), "anon" );
    }

    @Override
    public String getResourceUri()
    {
        return "/archive_types";
    }

    @GET
    @ResourceMethodSignature(output = ArchiveTypeListResponse.class)
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        ArchiveTypeListResponse dto = new ArchiveTypeListResponse();
        // With DefaultArchiveTypeManager, this adds jar, ear, war and zip, in that order.
        dto.addData( archiveTypeManager.listArchiveTypes() );
        return dto;
    }
}
