/*
 * Serves a NuGet OData gallery over REST for the repository named by the "r" path attribute. GET
 * is dispatched on the path left after that segment: the service document, metadata, ".meta"
 * redirects, counts, feeds queried across member repositories, a single keyed entry, or, failing
 * all of those, an "id/version" package file. PUT stores each uploaded package under the id and
 * version read from its nuspec header, and DELETE removes an "id/version" item. Both PUT and
 * DELETE first call checkApiKeyAccess.
 */
package com.telralix.nexus.plugins.nuget.rest;

import com.google.common.io.Closeables;
import com.telralix.nexus.plugins.nuget.NugetStoreRequest;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.commons.fileupload.FileItem;
import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.RepositoryURLBuilder;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * REST API serving the NuGet gallery feeds, package uploads, deletes and package content.
 */
@Component(role = PlexusResource.class, hint = "NugetGalleryResource")
@Path(NugetGalleryResource.RESOURCE_URI)
@Produces({ "application/xml", "application/json" })
public final class NugetGalleryResource
    extends AbstractNugetArtifactResource
{
  public static final String RESOURCE_URI = "/nuget/{r}";

  // Matches a keyed entry such as "Packages(Id='Foo', Version='1.0')", capturing the id in group 1
  // and the version in group 2. Whitespace is allowed around names, equals signs, the comma and
  // the parentheses, and neither value may contain a single quote.
  private static final Pattern PACKAGE_ENTRY_PATTERN = Pattern.compile(
      "Packages\\(\\s*Id\\s*=\\s*'([^']+)'\\s*,\\s*Version\\s*=\\s*'([^']+)'\\s*\\)");

  @Requirement(role = ProductLicenseManager.class)
  private ProductLicenseManager licenseManager;

  @Requirement(role = Feature.class, hint = "NuGet")
  private Feature feature;

  @Requirement
  private RepositoryURLBuilder repositoryURLBuilder;

  public NugetGalleryResource() {
    // Marks the resource as modifiable so that PUT and DELETE are accepted alongside GET.
    setModifiable(true);
  }

  public Object getPayloadInstance() {
    // No payload type is declared, because uploads arrive as the parsed FileItem list given to
    // upload.
    return null;
  }

  public String getResourceUri() {
    return RESOURCE_URI;
  }

  public PathProtectionDescriptor getResourceProtection() {
    // Every path under /nuget is placed behind the "authcApiKey" filter.
    return new PathProtectionDescriptor("/nuget/**", "authcApiKey");
  }

  public boolean acceptsUpload() {
    return true;
  }

  @Override
  @GET
  @ResourceMethodSignature(pathParams = { @PathParam("r") }, output = String.class)
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws ResourceException
  {
    final Reference ref = request.getResourceRef();

    try {
      final String repoId = request.getAttributes().get("r").toString();
      final String endpoint = "service/local/nuget/" + repoId;
      // The base URL is the context root plus "service/local/nuget/<repoId>", for example
      // ".../service/local/nuget/nuget-group", and generated feeds and entries are built against
      // it.
      final String base = createReference(getContextRoot(request), endpoint).toString();

      // Decoded remaining path without its query, with surrounding slashes stripped, so
      // "/Packages()/" becomes "Packages()". The query is read separately through ref.getQuery().
      final String path = StringUtils.strip(ref.getRemainingPart(true, false), "/");
      // Resolved once, before dispatch, so the count, feed and entry lookups all cover the same
      // repositories.
      final Iterable<String> memberIds = getMemberIds(repoId, request);

      if ("".equals(path)) { // root service document
        return GalleryUtils.xml(ODataUtils.root(base));
      }
      else if ("$metadata".equals(path)) { // metadata document
        return GalleryUtils.xml(ODataUtils.metadata());
      }
      else if (path.startsWith(".meta")) { // redirect our metadata down to file-level
        // The target is the repository content URL plus the original path, so ".meta/x" becomes
        // "<contentUrl>/.meta/x". The response carries a temporary redirect and no body.
        response.setLocationRef(repositoryURLBuilder.getRepositoryContentUrl(repoId) + '/' + path);
        response.setStatus(Status.REDIRECTION_TEMPORARY);
        return null;
      }
      else if (path.endsWith("$count")) { // full count query
        // Matched by suffix, so "Packages()/$count" and "Search()/$count" both land here, with any
        // filter carried in the query string. The result is returned as plain text.
        return GalleryUtils.text(Integer.toString(gallery().count(memberIds, ref.getQuery())));
      }
      else if ("Packages".equals(path) || "Packages()".equals(path)) { // full package query
        // Both the bare and the "()" forms are accepted, and the raw query string is forwarded
        // unchanged.
        return GalleryUtils.xml(gallery().feed(memberIds, base, "Packages", ref.getQuery()));
      }
      else if ("Search".equals(path) || "Search()".equals(path)) { // keyword search across all package entries
        return GalleryUtils.xml(gallery().feed(memberIds, base, "Search", ref.getQuery()));
      }
      else if ("FindPackagesById".equals(path) || "FindPackagesById()".equals(path)) { // filter packages by id
        return GalleryUtils.xml(gallery().feed(memberIds, base, "FindPackagesById", ref.getQuery()));
      }
      else { // probe for a single entry
        final Matcher m = PACKAGE_ENTRY_PATTERN.matcher(path);
        if (m.matches()) {
          // A match with no stored entry yields 404. That exception is raised inside the try, so
          // the catch below reports it as an XML error.
          final String entry = gallery().entry(memberIds, base, m.group(1), m.group(2));
          if (null != entry) {
            return GalleryUtils.xml(entry);
          }
          throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        }
      }

      // last ditch attempt to fetch the requested package content
      final String[] idVersion = path.split("/");
      // Requires exactly two segments. "Foo/1.0" passes, while "Foo", "Foo/1.0/x" or an unmatched
      // "Packages(...)" form yield 400, which is also reported through the catch.
      if (idVersion.length != 2) { // should be valid 'package id/package version'
        throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
      }

      final NugetStoreRequest rsr = new NugetStoreRequest(idVersion[0], idVersion[1], false, false);

      StorageItem item = getNugetRepository(repoId).retrieveItem(rsr);

      // may need to dereference the item we just retrieved
      if (item instanceof StorageLinkItem) {
        // Items stored as links, such as those NugetShadowRepository.createLink stores, are
        // resolved to their target so that the cast below sees file content.
        item = getNexus().dereferenceLinkItem((StorageLinkItem) item);
      }

      return GalleryUtils.file((StorageFileItem) item);
    }
    catch (final Exception problem) {
      // Every failure, including the 404 and 400 raised above, is written to the response as an
      // XML error message rather than propagated.
      return GalleryUtils.xmlErrorMessage(request, response, getLogger(), problem);
    }
  }

  @Override
  @PUT
  @ResourceMethodSignature(pathParams = { @PathParam("r") })
  public Object upload(final Context context, final Request request, final Response response,
                       final List<FileItem> files)
      throws ResourceException
  {
    try {
      // The licence is checked before any uploaded file is read. A failure here aborts the whole
      // upload and is reported by the catch.
      licenseManager.verifyLicenseAndFeature(feature);

      checkApiKeyAccess(); // user must have an API key

      // multi-part upload of '.nupkg' files
      for (final FileItem item : files) {

        NugetStoreRequest req;
        // Reused for two separate streams per file. The first is consumed by header parsing and
        // closed, and a fresh one is opened for storing.
        InputStream is = null;

        // extract uid data from the nuspec header
        try {
          final Map<String, String> data = NuspecSplicer.header(is = item.getInputStream());
          // The store request is built from the "ID" and "VERSION" values parsed out of the nuspec
          // header.
          req = getNugetStoreRequest(request, true, false, data.get("ID"), data.get("VERSION"));
        }
        finally {
          Closeables.closeQuietly(is);
        }

        // The target repository is resolved from the "r" attribute for every file inside the loop.
        final Repository repo = getNugetHostRepository(request.getAttributes().get("r").toString());

        try {
          // A second stream is opened because the first was consumed by NuspecSplicer.header and
          // then closed.
          repo.storeItem(req, is = item.getInputStream(), null);
        }
        finally {
          Closeables.closeQuietly(is);
        }
      }

      // Returned only after every file is stored. If one file fails, the files stored before it
      // remain and the error response is returned instead.
      return GalleryUtils.html("<html><body></body></html>");
    }
    catch (final Exception problem) {
      return GalleryUtils.xmlErrorMessage(request, response, getLogger(), problem);
    }
  }

  @DELETE
  @ResourceMethodSignature(pathParams = { @PathParam("r") })
  public void delete(final Context context, final Request request, final Response response)
      throws ResourceException
  {
    // The path is computed outside the try, so a failure here is not routed through
    // throwResourceException.
    final String path = StringUtils.strip(request.getResourceRef().getRemainingPart(true, false), "/");
    try {
      checkApiKeyAccess(); // user must have an API key

      // With a limit of 2, "Foo/1.0/x" gives id "Foo" and version "1.0/x". A path with no slash
      // gives one element, so idVersion[1] throws and the catch handles it.
      final String[] idVersion = path.split("/", 2);
      final NugetStoreRequest req = getNugetStoreRequest(request, true, false, idVersion[0], idVersion[1]);
      // The request path is set to the stripped client path, for example "Foo/1.0".
      req.setRequestPath(path);

      getNugetHostRepository(request.getAttributes().get("r").toString()).deleteItem(req);
      response.setEntity("<html><body></body></html>", MediaType.TEXT_HTML);
    }
    catch (final Exception problem) {
      // Because this method returns void, failures are handed to throwResourceException instead of
      // being written as an error body.
      GalleryUtils.throwResourceException(request, response, getLogger(), problem);
    }
  }
}
