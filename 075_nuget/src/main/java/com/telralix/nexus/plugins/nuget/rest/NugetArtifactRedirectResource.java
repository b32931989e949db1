/*
 * Answers GET requests that carry the query parameters r, a and v with a temporary redirect to the
 * package file's location in its repository, instead of the file bytes. The shared getContent
 * looks up the package through a store request and sets the Location reference and status on the
 * response. It returns a small HTML page with the escaped target link for clients that do not
 * follow redirects. A missing parameter yields 400.
 */
package com.telralix.nexus.plugins.nuget.rest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Resource that retrieves (redirects) to a NuGet package.
 */
@Component(role = PlexusResource.class, hint = "NugetArtifactRedirectResource")
@Path(NugetArtifactRedirectResource.RESOURCE_URI)
public final class NugetArtifactRedirectResource
    extends AbstractNugetArtifactResource
{
    public static final String RESOURCE_URI = "/artifact/nuget/redirect";

    public Object getPayloadInstance() {
        return null;
    }

    public String getResourceUri() {
        return RESOURCE_URI;
    }

    public PathProtectionDescriptor getResourceProtection() {
        return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:artifact]");
    }

    @GET
    @ResourceMethodSignature(queryParams = {@QueryParam("r"), @QueryParam("a"), @QueryParam("v")}, output = String.class)
    public Object get(final Context context, final Request request, final Response response, final Variant variant) throws ResourceException
    {
        // Passing true selects the redirect branch of getContent.
        return getContent(true, request, response);
    }
}
