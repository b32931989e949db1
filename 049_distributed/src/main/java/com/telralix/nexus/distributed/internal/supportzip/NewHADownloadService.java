package com.telralix.nexus.distributed.internal.supportzip;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.wonderland.AuthTicketService;
import org.sonatype.nexus.common.wonderland.DownloadService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * A {@link DownloadService} to operate under a clustered environment where all nodes share the same downloads directory
 * on a specified {@link BlobStore}. This is only used when there is an existing blob store for the cluster, otherwise we
 * default to local.
 */
@Singleton
@Primary
@ConditionalOnEdition(pro = true)
@Qualifier("blobstore")
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
@Component
public class NewHADownloadService
    extends ComponentSupport
    implements DownloadService
{
  private static final String DOWNLOAD_SERVICE_BLOB_CREATOR = "nexus-blobstore-download-service";

  private static final String DOWNLOAD_SERVICE_BLOB_PREFIX = "nexus-blobstore-download-service";

  private final DownloadService defaultDownloadService;

  private final NodeAccess nodeAccess;

  private final Provider<BlobStoreManager> blobStoreManagerProvider;

  private final Provider<AuthTicketService> authTickets;

  @Inject
  public NewHADownloadService(
      @Qualifier("default") final DownloadService defaultDownloadService,
      final NodeAccess nodeAccess,
      final Provider<BlobStoreManager> blobStoreManagerProvider,
      final Provider<AuthTicketService> authTicketService)
  {
    this.defaultDownloadService = Preconditions.checkNotNull(defaultDownloadService);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
    this.blobStoreManagerProvider = Preconditions.checkNotNull(blobStoreManagerProvider);
    this.authTickets = Preconditions.checkNotNull(authTicketService);
  }

  /**
   * See {@link DownloadService#get(String, String)}.
   */
  @Override
  public Download get(final String name, final String authTicket) throws IOException {
    // standalone instance defaults to local
    if (!nodeAccess.isClustered()) {
      // The auth ticket is passed on unredeemed; the default service handles it.
      return defaultDownloadService.get(name, authTicket);
    }

    // If no blob store is available, then default to local downloads directory
    Iterator<BlobStore> blobStores = blobStoreManagerProvider.get().browse().iterator();
    if (!blobStores.hasNext()) {
      log.warn("No blob store exists for the cluster. Downloading {} from the local downloads directory instead",
          name);
      return defaultDownloadService.get(name, authTicket);
    }

    log.info("Download: {}", name);

    // The ticket is redeemed before the lookup, so it is used up even when the method then returns
    // null.
    if (!authTickets.get().redeemTicket(authTicket)) {
      throw new IllegalArgumentException("Invalid authentication ticket");
    }

    // Only the first store that browse() yields is used. get and move must pick the same store for
    // a moved file to be found.
    BlobStore blobStore = blobStores.next();

    // get the specific Blob created by this blob store download service
    Blob blob = blobStore.getDirectPathBlobIdStream(DOWNLOAD_SERVICE_BLOB_PREFIX).map(blobStore::get)
        .filter(b -> b.getHeaders().get("BlobStore.blob-name")
            .equals(String.format("%s/%s", DOWNLOAD_SERVICE_BLOB_PREFIX, name)))
        .findAny().orElse(null);

    if (blob != null) {
      return new Download(blob.getMetrics().getContentSize(), blob.getInputStream());
    }
    else {
      // No matching blob yields null rather than an exception.
      return null;
    }
  }

  /**
   * See {@link DownloadService#move(File, String)}.
   */
  @Override
  public String move(final File source, final String name) throws IOException {
    // standalone instance defaults to local
    if (!nodeAccess.isClustered()) {
      return defaultDownloadService.move(source, name);
    }

    // If no blob store is available, then default to local downloads directory
    Iterator<BlobStore> blobStores = blobStoreManagerProvider.get().browse().iterator();
    if (!blobStores.hasNext()) {
      log.warn("No blob store exists for the cluster. Moving {} to the local downloads directory instead", name);
      // In this fallback the returned path comes from the default service, not getBlobPath.
      return defaultDownloadService.move(source, name);
    }

    log.info("Move: {}", name);

    // copy the file to the blob store
    BlobStore blobStore = blobStores.next();
    String blobStoreName = blobStore.getBlobStoreConfiguration().getName();

    // create the headers necessary for the BlobStore to recognize the blob as a direct path
    Map<String, String> headers = ImmutableMap.of("BlobStore.created-by",
        DOWNLOAD_SERVICE_BLOB_CREATOR,
        "BlobStore.blob-name", String.format("%s/%s", DOWNLOAD_SERVICE_BLOB_PREFIX, name),
        "BlobStore.direct-path", "true");

    // create the Blob
    try (FileInputStream in = new FileInputStream(source)) {
      // The source is deleted only after create returns, so a failed create leaves the original
      // file in place.
      blobStore.create(in, headers);
    }

    // clean up the original file
    Files.delete(source.toPath());

    return getBlobPath(blobStoreName, name);
  }

  /**
   * For store "default" and blob "report.zip" this gives
   * "default/content/directpath/nexus-blobstore-download-service/report.zip".
   */
  public static String getBlobPath(final String blobStoreName, final String blobName) {
    return String.format("%s/content/directpath/%s/%s", blobStoreName, DOWNLOAD_SERVICE_BLOB_PREFIX, blobName);
  }

  /**
   * See {@link DownloadService#uniqueName(String)}.
   */
  @Override
  public String uniqueName(final String prefix) {
    // Names are always generated locally, whether or not the node is clustered.
    return defaultDownloadService.uniqueName(prefix);
  }
}
