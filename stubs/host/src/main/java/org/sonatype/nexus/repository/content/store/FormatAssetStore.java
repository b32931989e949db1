/*
 * Stand-in for the host's content store: the asset store of a format that registers none of its own, reading the
 * format's assets through the format's asset DAO.
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Optional;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.content.Asset;

class FormatAssetStore
    extends ContentStoreEventSupport<AssetDAO>
{
  private final FormatStoreManager stores;

  FormatAssetStore(final FormatStoreManager stores) {
    super(null, ContentStoreBeanDefinitionRegistryPostProcessorSupport.CONTENT_STORE_NAME, AssetDAO.class);
    this.stores = stores;
    setFormat(stores.getFormat());
  }

  @Override
  public Optional<Asset> readPath(final int repositoryId, final String path) {
    return stores.assets().readPath(repositoryId, path).map(Asset.class::cast);
  }

  @Override
  public boolean assetRecordsExist(final BlobRef blobRef, final String path, final String repositoryName) {
    return stores.contentRepositories().readContentRepository(repositoryName)
        .flatMap(repository -> readPath(repository.getRepositoryId(), path))
        .map(asset -> ((AssetData) asset).getAssetBlobId())
        .flatMap(stores.assetBlobs()::readAssetBlob)
        .map(assetBlob -> assetBlob.blobRef().equals(blobRef))
        .orElse(false);
  }
}
