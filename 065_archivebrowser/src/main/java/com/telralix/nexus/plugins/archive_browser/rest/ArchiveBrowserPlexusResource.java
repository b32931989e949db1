/*
 * Serves files stored inside repository archives over REST, where a request path like
 * "/lib/a.jar/!/docs/index.html" names both the archive and an entry in it. parsePathFromUri cuts
 * the path at the delimiter, so the inherited lookup resolves only the archive item, which is then
 * passed to renderItem. renderItem checks the license, follows link items recursively, and reads
 * the inner path from the request reference. An empty inner path or a matching directory produces
 * a tree DTO built through the ArchiveFileHandler. A matching file entry is returned as a
 * streaming representation that keeps the zip stream open until the response is written.
 */
package com.telralix.nexus.plugins.archive_browser.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.archive_browser.ArchiveFileEntry;
import com.telralix.nexus.plugins.archive_browser.ArchiveFileHandler;
import com.telralix.nexus.plugins.archive_browser.CVE_2013_1571PatchedZipEntryRepresentation;
import com.telralix.nexus.plugins.archive_browser.ZipEntryRepresentation;
import com.telralix.nexus.plugins.archive_browser.rest.dto.ArchiveBrowserTreeNodeDTO;
import com.telralix.nexus.plugins.archive_browser.rest.dto.ArchiveBrowserTreeViewResponseDTO;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.commons.io.IOUtils;
import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.rest.AbstractResourceStoreContentPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named("ArchiveBrowserPlexusResource")
@Singleton
@Produces({"application/xml", "application/json", "*/*"})
@Path("/repositories/{repositoryId}/archive/")
public class ArchiveBrowserPlexusResource extends AbstractResourceStoreContentPlexusResource implements
    PlexusResource {

  public static final String RESOURCE_URI = "/repositories/{repositoryId}/archive/";

  // Both parsePathFromUri and getEntryPath split on the first occurrence of this marker:
  // "/lib/a.jar/!/META-INF/MANIFEST.MF" yields item "/lib/a.jar" and entry "META-INF/MANIFEST.MF".
  private static final String ENTRY_PATH_DELIMITER = "/!/";

  private final ArchiveFileHandler archiveFileHandler;

  private final MimeSupport mimeSupport;
  
  private final ProductLicenseManager licenseManager;

  private final Feature feature;

  @Inject
  public ArchiveBrowserPlexusResource(final ArchiveFileHandler archiveFileHandler,
                                      final MimeSupport mimeSupport,
                                      final ProductLicenseManager licenseManager,
                                      final @Named("ArchiveBrowser") Feature feature) {
    this.archiveFileHandler = Preconditions.checkNotNull(archiveFileHandler);
    this.mimeSupport = Preconditions.checkNotNull(mimeSupport);
    this.licenseManager = Preconditions.checkNotNull(licenseManager);
    this.feature = Preconditions.checkNotNull(feature);
    setRequireStrictChecking(false);
  }

  @Override
  public Object getPayloadInstance() {
    return null;
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Any repository's archive subtree needs basic authentication, the nexus:archivefiles
    // permission and the archivePerms filter.
    return new PathProtectionDescriptor("/repositories/*/archive/**",
        "authcBasic,perms[nexus:archivefiles],archivePerms");
  }

  @Override
  public void configureXStream(XStream xstream) {
    super.configureXStream(xstream);
    @SuppressWarnings("unchecked")
    Class[] archiveTypes = new Class[]{ArchiveBrowserTreeViewResponseDTO.class};
    // Registers the response DTO as an allowed type and applies its annotations, so XStream can
    // render directory listings as XML or JSON.
    xstream.allowTypes(archiveTypes);
    xstream.processAnnotations(archiveTypes);
  }

  @Override
  protected String parsePathFromUri(String parsedPath) {
    parsedPath = super.parsePathFromUri(parsedPath);
    // A path without the delimiter is returned unchanged and is treated as the archive itself.
    if (parsedPath.contains(ENTRY_PATH_DELIMITER)) {
      parsedPath = parsedPath.substring(0, parsedPath.indexOf(ENTRY_PATH_DELIMITER));
    }
    return parsedPath;
  }

  public String getResourceUri() {
    return RESOURCE_URI;
  }

  // Only the annotations matter here: they describe the GET endpoint and its repositoryId path
  // parameter.
  @GET
  @ResourceMethodSignature(pathParams = {@PathParam("repositoryId")}, output = OutputStream.class)
  public Object dummyRestMethod(String repositoryId) {
    // This has been moved down to the renderItem method
    return null;
  }

  @Override
  protected Object renderItem(Context context, Request request, Response response,
                              Variant variant, ResourceStore store,
                              StorageItem storageItem) throws IOException, AccessDeniedException,
      NoSuchResourceStoreException, IllegalOperationException, ItemNotFoundException, ResourceException {
    // The license is checked before the item type is tested, so a failed check answers 402 for
    // links, non-files and unsupported files alike.
    try {
      licenseManager.verifyLicenseAndFeature(feature);
    }
    catch (LicensingException e) {
        throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, "Invalid license.", e);
    }
    // dereference any links that may come along
    if (StorageLinkItem.class.isAssignableFrom(storageItem.getClass())) {
      try {
        // The dereferenced target goes through this same method again, repeating the license
        // check; any failure is passed to handleException and null is returned instead of being
        // thrown.
        return this
            .renderItem(context, request, response, variant, store,
                getRepositoryRouter().dereferenceLink((StorageLinkItem) storageItem));
      } catch (final Exception e) {
        handleException(request, response, e);
        return null;
      }
    }
    else if (StorageFileItem.class.isInstance(storageItem)) {
      StorageFileItem fileItem = (StorageFileItem) storageItem;
      if (!archiveFileHandler.isSupported(fileItem)) {
        throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Item is not a supported archive file.");
      }

      getLogger().debug("Browsing Archive: {}", storageItem.getResourceStoreRequest().getRequestPath());
      // The remaining part of the reference may carry a query string, which getEntryPath cuts off;
      // a null result means no delimiter was present and is treated like an empty path.
      String requestedPath = getEntryPath(request.getResourceRef().getRemainingPart());
      getLogger().debug("archive inner path: {}", requestedPath);

      // If we have no path further, or its null render the directory listing
      if (requestedPath == null || requestedPath.equals("")) {
        return buildDirectoryListing(null, fileItem);
      }

      ZipEntry zipEntry = null;
      ZipInputStream zis = null;
      // Set once a representation takes over the stream; the finally block then leaves it open for
      // the representation to close after writing, while every other exit, including the not-found
      // exception, closes it here.
      boolean streamInUse = false;
      try {
        zis = new ZipInputStream(fileItem.getInputStream());
        while ((zipEntry = zis.getNextEntry()) != null) {

          // A trailing slash is added so that "docs" matches "docs/index.html" as a prefix but not
          // "docsx/a".
          String entryPathEquivalent = (requestedPath.endsWith("/") ? requestedPath : requestedPath + "/");

          // The directory test runs before the exact-name file test, and the first matching entry
          // in archive order wins. startsWith() matches the directory path only as a prefix of an
          // entry name.
          if ((zipEntry.getName().equals(requestedPath) && zipEntry.isDirectory() || zipEntry.getName().startsWith(entryPathEquivalent))
          ) {
            getLogger().debug("Found match to archive inner path: {}", zipEntry.getName());
            // The stream is closed early because buildDirectoryListing opens its own fresh stream
            // over the item; setting it to null makes the later close in finally do nothing.
            IOUtils.closeQuietly(zis);
            zis = null;
            return buildDirectoryListing(entryPathEquivalent, fileItem);
          }
          if (zipEntry.getName().equals(requestedPath)) {
            // The ZipInputStream is now positioned at this entry's data, so the representation
            // reads only this entry's bytes.
            streamInUse = true;

            // The first suffix that the lower-cased entry name ends with selects the patched
            // representation, but only for javadoc artifacts; if none matches, the plain
            // representation is used.
            for (String usualSuspect : CVE_2013_1571PatchedZipEntryRepresentation.USUAL_SUSPECTS) {
              // javadoc artifacts get the CVE-2013-1571 patched representation
              if (isArchiveAMavenJavaDocArtifact(fileItem) && zipEntry.getName().toLowerCase().endsWith(usualSuspect)) {
                return new CVE_2013_1571PatchedZipEntryRepresentation(zis, zipEntry, mimeSupport);
              }
            }
            return new ZipEntryRepresentation(zis, zipEntry, mimeSupport);
          }
        }
        // Reached only when the archive ends without any entry matching the inner path.
        throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST,
            "Could not find request in archive file");
      }
      finally {
        if (!streamInUse) {
          IOUtils.closeQuietly(zis);
        }
      }
    }
    else {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST,
          "Item is not a file, or could not be found.");
    }
  }

  /**
   * Calculates the GAV from the item's path, and bases its return on the classifier.
   *
   * @return true if classifier is equal to 'javadoc' and is a maven repo, otherwise false.
   */
  private boolean isArchiveAMavenJavaDocArtifact(StorageFileItem fileItem) {
    // Repositories that cannot be adapted to a Maven repository return false, because no GAV can
    // be calculated for them.
    MavenRepository mavenRepository = fileItem.getRepositoryItemUid()
        .getRepository().adaptToFacet(MavenRepository.class);
    if (mavenRepository != null) {
      final Gav gav = mavenRepository.getGavCalculator().pathToGav(fileItem.getPath());
      // A path that cannot be parsed into a GAV, or one without a classifier, gives false; the
      // classifier comparison ignores case.
      return (gav != null) && (gav.getClassifier() != null) && "javadoc".equalsIgnoreCase(gav.getClassifier());
    }

    return false;
  }

  // With a null base path the archive's own name is used; otherwise one trailing slash is removed
  // and the last segment is kept, so "a/b/c/" gives "c".
  private String getNameFromPath(String path, StorageFileItem item) {
    if (path == null) {
      return item.getName();
    } else {
      String parseString = new String(path);
      if (parseString.endsWith("/")) {
        parseString = parseString.substring(0, parseString.length() - 1);
      }
      return parseString.substring(parseString.lastIndexOf("/") + 1);
    }
  }

  // The root node takes the path "/" when basePath is null; each entry returned by the handler
  // becomes a child that is a leaf unless it is a directory. The zip stream is closed before the
  // response is returned.
  private ArchiveBrowserTreeViewResponseDTO buildDirectoryListing(String basePath, StorageFileItem item) throws IOException {
    getLogger().debug("Building directory listing");
    ArchiveBrowserTreeViewResponseDTO response = new ArchiveBrowserTreeViewResponseDTO();
    ArchiveBrowserTreeNodeDTO rootNode = new ArchiveBrowserTreeNodeDTO();
    rootNode.setLeaf(false);
    rootNode.setNodeName(getNameFromPath(basePath, item));
    rootNode.setPath(basePath == null ? "/" : basePath);
    response.setData(rootNode);

    try (ZipInputStream zis = new ZipInputStream(item.getInputStream())) {
      List<ArchiveFileEntry> entries = archiveFileHandler.buildDirectoryListing(basePath, zis);

      for (ArchiveFileEntry entry : entries) {
        getLogger().debug("Adding child to root: {}", entry.toString());
        ArchiveBrowserTreeNodeDTO node = new ArchiveBrowserTreeNodeDTO();
        node.setNodeName(entry.getName());
        node.setPath(entry.getPath());

        node.setLeaf(!entry.isDirectory());
        rootNode.addChild(node);
      }

      return response;
    }
  }


  // Returns the text after the first delimiter, cut at the first "?", so "x.jar/!/a/b.txt?x=1"
  // gives "a/b.txt"; returns null without the delimiter. requestPath must not be null.
  private String getEntryPath(final String requestPath) {
    getLogger().debug("looking for {} in {}", ENTRY_PATH_DELIMITER, requestPath);
    if (requestPath.contains(ENTRY_PATH_DELIMITER)) {
      String entityPath = requestPath.substring(requestPath.indexOf(ENTRY_PATH_DELIMITER) + ENTRY_PATH_DELIMITER.length());
      if (entityPath.contains("?")) {
        entityPath = entityPath.substring(0, entityPath.indexOf("?"));
      }
      return entityPath;
    }
    return null;
  }

  @Override
  protected ResourceStore getResourceStore(Request request)
      throws NoSuchResourceStoreException, ResourceException {
    // The repositoryId attribute is filled from the {repositoryId} segment of the resource URI and
    // must be present.
    final String repoId = request.getAttributes().get("repositoryId").toString();

    return getUnprotectedRepositoryRegistry().getRepository(repoId);
  }
}
