/*
 * Stand-in for the host's content store: a format's asset blobs in a data store.
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Optional;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.content.AssetBlob;

public class AssetBlobStore<T extends AssetBlobDAO>
{
  private final T dao;

  public AssetBlobStore(final T dao) {
    this.dao = dao;
  }

  public Optional<AssetBlob> readAssetBlob(final BlobRef blobRef) {
    return dao.readAssetBlobByRef(blobRef).map(AssetBlob.class::cast);
  }

  /**
   * Stores the asset blob's (new) blob reference.
   */
  public boolean updateBlobRef(final AssetBlob assetBlob) {
    return dao.updateBlobRef((AssetBlobData) assetBlob);
  }
}
