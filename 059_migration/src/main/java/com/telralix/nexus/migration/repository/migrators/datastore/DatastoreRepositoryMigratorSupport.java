package com.telralix.nexus.migration.repository.migrators.datastore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migration.repository.migrators.RepositoryMigratorSupport;
import jakarta.inject.Inject;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Base of the migrators into a repository of the content data store: a format's migrator records the asset (and
 * its component) of a change; the bytes are then downloaded from the agent, copied from the older server's storage
 * directory or linked from it, and attached to that asset.
 */
public abstract class DatastoreRepositoryMigratorSupport
    extends RepositoryMigratorSupport
{
  private static final String IQ_ITEM_ATTRIBUTES = "iqItemAttributes";

  private BlobStoreManager blobStoreManager;

  private FirewallMigrationFacade firewallMigrationFacade;

  @Inject
  public void setBlobStoreManager(final BlobStoreManager blobStoreManager) {
    this.blobStoreManager = checkNotNull(blobStoreManager);
  }

  @Inject
  public void setFirewallMigrationFacade(final FirewallMigrationFacade firewallMigrationFacade) {
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  /**
   * The asset of this server the change's content belongs to; null when there is none.
   */
  @Nullable
  protected abstract Asset getIngestedContent(ChangeEntryXO change) throws IOException;

  protected FluentAssets assets() {
    return getRepository().facet(ContentFacet.class).assets();
  }

  @Override
  protected TempBlob createTempBlob(final InputStream inputStream,
                                    final Map<String, String> headers,
                                    final Iterable<HashAlgorithm> hashAlgorithms)
  {
    return getRepository().facet(ContentFacet.class).blobs()
        .ingest(inputStream, headers.get(BlobStore.CONTENT_TYPE_HEADER), hashAlgorithms);
  }

  @Override
  protected void streamContent(final ChangeEntryXO change) throws IOException {
    try (TempBlob tempBlob = getTempBlob(change)) {
      Asset asset = tempBlob != null ? getIngestedContent(change) : null;
      if (asset != null) {
        assets().with(asset).attach(tempBlob);
      }
    }
  }

  /**
   * Makes the blob of the file in the older server's storage directory (the blob store links it where it can).
   */
  @Override
  protected void hardLinkContent(final ChangeEntryXO change) throws IOException {
    Path path = getStoragePath(change);
    Asset asset = Files.exists(path) ? getIngestedContent(change) : null;
    if (asset == null) {
      log.debug("File {} not found, skipping", path);
      return;
    }
    Map<HashAlgorithm, HashCode> hashes = getHashCodes(change);
    String blobStoreName =
        getRepository().getConfiguration().attributes("storage").get("blobStoreName", String.class);
    BlobStore blobStore = blobStoreManager.get(blobStoreName);
    Blob blob = blobStore.create(path, Map.of(BlobStore.BLOB_NAME_HEADER, asset.path(), BlobStore.CREATED_BY_HEADER,
        "system"), Files.size(path), hashes.get(HashAlgorithm.SHA1));
    assets().path(asset.path()).blob(blob, hashes).save();
  }

  @Override
  protected void createOrUpdateFirewall(final ChangeEntryXO change) {
    NestedAttributesMap iqAttributes = change.getChange().getAsset().attributes().child(IQ_ITEM_ATTRIBUTES);
    if (iqAttributes.isEmpty()) {
      return;
    }
    try {
      Asset asset = getIngestedContent(change);
      if (asset != null) {
        firewallMigrationFacade.ingestAssetAttributes(getRepository(), asset, iqAttributes.backing());
      }
    }
    catch (IOException e) {
      log.warn("Firewall attributes of {} not upgraded", change.getChange().getPath(), e);
    }
  }
}
