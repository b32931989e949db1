/*
 * Stores a repository's health check report bundle as blobs in that repository's blob store and
 * serves them back by path. Each instance is bound to one repository by initialize, which must run
 * first: every blob name is built as health-check, the repository name and the path joined by
 * slashes, and the blob store is found from the repository's storage settings on each call.
 * extractBundle writes each zip entry as a blob, then deletes blobs under the same prefix that the
 * new bundle lacks. getContentItem finds a path again by deriving the blob ID from the same
 * headers.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each provider get() call in the manager its own instance, which matters
 * because repositoryName is per-instance state.
 */
@Scope("prototype")
@Component
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class WebServerServiceImpl
    extends ComponentSupport
    implements WebServerService
{
  public static final String BUNDLE_ROOT = "health-check";

  private static final String REPORT_PROPS = "report.properties";

  private final MimeSupport mimeSupport;

  private final RepositoryManager repositoryManager;

  private final BlobStoreManager blobStoreManager;

  private final BlobIdLocationResolver blobIdLocationResolver;

  /**
   * Stays null when initialize finds no repository; later blob store lookups then fail in
   * getRepositoryBlobStore.
   */
  private String repositoryName;

  @Autowired
  public WebServerServiceImpl(final MimeSupport mimeSupport,
                              final RepositoryManager repositoryManager,
                              final BlobStoreManager blobStoreManager,
                              final BlobIdLocationResolver blobIdLocationResolver)
  {
    this.mimeSupport = Preconditions.checkNotNull(mimeSupport);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.blobIdLocationResolver = Preconditions.checkNotNull(blobIdLocationResolver);
  }

  @Override
  public void initialize(final String repositoryName) {
    Repository repository = repositoryManager.get(repositoryName);
    if (repository != null) {
      this.repositoryName = repositoryName;
    }
    else {
      log.debug("initialize: no repository found for name {}, repositoryName will be null", repositoryName);
    }
  }

  @Override
  public void extractBundle(final InputStream inputStream) throws IOException {
    Set<String> reportFiles = new HashSet<>();
    // Closing the ZipInputStream at the end also closes the caller's stream.
    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream))) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          // zip files can contain forward and/or backward slashes in their path separators
          String path = entry.getName().replace('\\', '/');
          // Recorded in slash form so delete can compare these paths with paths cut from blob IDs.
          reportFiles.add(path);
          // The shield stops the blob store write from closing the zip stream, which must stay
          // open for the next entry.
          extract(path, new CloseShieldInputStream(zis));
        }
      }
    }
    // Runs only after every entry is written, so a failure partway through throws before any old
    // blob is removed.
    delete(reportFiles);
  }

  @Override
  public void extract(final String path, final InputStream is) throws IOException {
    BlobStore blobStore = getRepositoryBlobStore();
    // getContentItemBlob derives the blob ID from these same headers, which is how a stored path
    // is found again later.
    blobStore.create(is, blobHeaders(path));
  }

  @Override
  public ContentItem getContentItem(final String path) throws IOException {
    log.debug("Getting path {}", path);
    Blob blob = getContentItemBlob(path);
    if (blob == null) {
      return null;
    }
    // The MIME type is guessed from the stored blob name, that is the full prefixed path rather
    // than the bare path argument.
    String mimeType = mimeSupport.guessMimeTypeFromPath(blob.getHeaders().get(BlobStore.BLOB_NAME_HEADER));
    return new ContentItem(blob, mimeType);
  }

  @Override
  public boolean bundleExists() {
    try {
      // The presence of report.properties stands for an extracted bundle; a read failure counts as
      // no bundle.
      ContentItem contentItem = getContentItem(REPORT_PROPS);
      if (contentItem == null) {
        return false;
      }
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  @Override
  public Properties getBundleProperties() {
    Properties props = new Properties();
    try {
      ContentItem ci = getContentItem(REPORT_PROPS);
      if (ci != null) {
        if (ci.exists()) {
          try (InputStream is = ci.getBlob().getInputStream()) {
            props.load(is);
          }
        }
        // Set whenever the item was found, even if exists() is false; the last-modified value is
        // written in hex, so 4096 becomes "1000".
        props.setProperty("timestamp", Long.toHexString(ci.getLastModified()));
      }
    }
    catch (IOException e) {
      // The error is logged and whatever was loaded so far is returned, possibly an empty set.
      log.error("Unable to read report properties file from {}", REPORT_PROPS, e);
    }
    return props;
  }

  /**
   * Cuts everything up to the last occurrence of prefix plus one more character for the following
   * slash; a unique string ending in health-check/maven/css/a.css with prefix health-check/maven
   * yields css/a.css.
   */
  String asBundlePath(final BlobId blobId, final String prefix) {
    return blobId.asUniqueString()
        .substring(blobId.asUniqueString().lastIndexOf(prefix) + prefix.length() + 1);
  }

  /**
   * We have to access items by path for RHC report, so this provides access to blobs by path.
   */
  private Blob getContentItemBlob(final String path) {
    BlobStore blobStore = getRepositoryBlobStore();
    BlobId blobId = blobIdLocationResolver.fromHeaders(blobHeaders(path));
    // A missing ID and a blob whose attributes are absent or marked deleted both give null, so
    // callers see one "not found" case.
    if (!blobStore.exists(blobId)) {
      // the requested blob is not in the blob store
      return null;
    }
    BlobAttributes blobAttributes = blobStore.getBlobAttributes(blobId);
    if (blobAttributes == null || blobAttributes.isDeleted()) {
      return null;
    }
    return blobStore.get(blobId);
  }

  private void delete(final Set<String> excludes) {
    // One timestamp for every deletion in this run, used in the deletion reason.
    DateTime timestamp = DateTime.now();

    // Matches the prefix of the names built in blobHeaders, so only this repository's bundle blobs
    // are scanned.
    String prefix = String.format("%s/%s", BUNDLE_ROOT, repositoryName);

    // remove blobs of the previous bundle that are not part of the new one
    BlobStore blobStore = getRepositoryBlobStore();
    blobStore.getDirectPathBlobIdStream(prefix)
        .filter(blobId -> !excludes.contains(asBundlePath(blobId, prefix)))
        .forEach(blobId -> {
          log.debug("removing old RHC bundle blob {}", blobId);
          blobStore.delete(blobId, "extracting new repository-health-check bundle at " + timestamp);
        });
  }

  private Map<String, String> blobHeaders(final String path) {
    // Every blob written or looked up here uses exactly these three headers, so writes and reads
    // agree on the derived blob ID.
    return ImmutableMap.of(
        BlobStore.CREATED_BY_HEADER, "repository-health-check",
        BlobStore.BLOB_NAME_HEADER, String.format("%s/%s/%s", BUNDLE_ROOT, repositoryName, path),
        BlobStore.DIRECT_PATH_BLOB_HEADER, "true");
  }

  @VisibleForTesting
  BlobStore getRepositoryBlobStore() {
    // Looked up on every call rather than cached; a missing repository or blob store raises
    // NullPointerException with the name in the message.
    Repository repository = repositoryManager.get(repositoryName);

    Preconditions.checkNotNull(repository, "No Repository %s found", repositoryName);
    String blobStoreName = repository.getConfiguration().attributes("storage")
        .get("blobStoreName", String.class);
    BlobStore blobStore = blobStoreManager.get(blobStoreName);
    Preconditions.checkNotNull(blobStore, "No BlobStore %s found", blobStoreName);
    return blobStore;
  }
}
