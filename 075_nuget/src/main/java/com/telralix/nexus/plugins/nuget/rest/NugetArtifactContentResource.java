/*
 * Accepts NuGet package uploads into a hosted repository and serves package files for download.
 * upload walks the multipart items in order. The form field "r" names the target repository. Each
 * file part is read twice: first to take ID and VERSION from its nuspec header into a local-only
 * store request, then again to store its bytes under that request. GET calls the shared getContent
 * without redirect, so the package body itself is returned.
 */
package com.telralix.nexus.plugins.nuget.rest;

import com.google.common.io.Closeables;
import com.telralix.nexus.plugins.nuget.NugetStoreRequest;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.fileupload.FileItem;
import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Resource that uploads and retrieves NuGet packages.
 */
@Component(role = PlexusResource.class, hint = "NugetArtifactContentResource")
@Path(NugetArtifactContentResource.RESOURCE_URI)
@Produces("*/*")
public final class NugetArtifactContentResource
    extends AbstractNugetArtifactResource
{
    public static final String RESOURCE_URI = "/artifact/nuget/content";

    public NugetArtifactContentResource() {
        setModifiable(true);
    }

    public Object getPayloadInstance() {
        return null;
    }

    public String getResourceUri() {
        return RESOURCE_URI;
    }

    public PathProtectionDescriptor getResourceProtection() {
        return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:artifact]");
    }

    public boolean acceptsUpload() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public Object upload(final Context context, final Request request, final Response response, List<FileItem> files) throws ResourceException {
        try
        {
            String repositoryId = null;
            for (final FileItem item : files)
            {
                // Form fields only supply the repository id, and any field other than "r" is
                // ignored; a later "r" field replaces an earlier one for the file parts that
                // follow.
                if (item.isFormField()) {
                    if ("r".equals(item.getFieldName())) {
                        repositoryId = item.getString();
                    }
                    continue;
                }

                // The "r" field must come before the first file part in the multipart body; a file
                // part that comes earlier fails the whole upload with 400.
                if (repositoryId == null) {
                    throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
                }
                
                InputStream is = null;
                final NugetStoreRequest req;
                try {
                    // The stream is assigned inside the call, so the finally block closes it even
                    // if header parsing throws.
                    final Map<String,String> data = NuspecSplicer.header(is = item.getInputStream());
                    req = getNugetStoreRequest(request, true, false, data.get("ID"), data.get("VERSION"));
                } finally {
                    Closeables.closeQuietly(is);
                }

                // The repository is resolved for each file part, so a repository without the NuGet
                // hosted facet fails with 400 only when a file part is reached.
                final Repository repo = getNugetHostRepository(repositoryId);
                try {
                    // A new stream is opened because the first one was consumed and closed while
                    // the header was read.
                    repo.storeItem(req, is = item.getInputStream(), null);
                } finally {
                    Closeables.closeQuietly(is);
                }
            }

            // An empty HTML page signals success. A failure on any file ends the loop and is
            // rendered by htmlErrorMessage, and nothing here undoes the files stored before it.
            return GalleryUtils.html("<html><body></body></html>");
        }
        catch (final Exception problem) {
            return GalleryUtils.htmlErrorMessage(request, response, getLogger(), problem);
        }
    }

    @GET
    @ResourceMethodSignature(queryParams = {@QueryParam("r"), @QueryParam("a"), @QueryParam("v")}, output = String.class)
    public Object get(final Context context, final Request request, final Response response, final Variant variant) throws ResourceException
    {
        return getContent(false, request, response);
    }
}
