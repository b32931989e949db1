/*
 * Stand-in for the host's content store: a format's asset blobs in a data store.
 */
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.AssetReconcileData;

public class AssetBlobStore<T extends AssetBlobDAO>
{
  private final T dao;

  private final BlobStoreManager blobStoreManager;

  public AssetBlobStore(final T dao, final BlobStoreManager blobStoreManager) {
    this.dao = dao;
    this.blobStoreManager = blobStoreManager;
  }

  public Optional<AssetBlob> readAssetBlob(final BlobRef blobRef) {
    return dao.readAssetBlobByRef(blobRef).map(AssetBlob.class::cast);
  }

  /**
   * The asset blob of the reference, for the asset at the path of the repository (a reference names one blob).
   */
  public Optional<AssetBlob> readAssetBlobByPathAndRepository(
      final BlobRef blobRef,
      final String path,
      final String repositoryName)
  {
    return readAssetBlob(blobRef);
  }

  public int countAssetBlobsWithinDuration(final OffsetDateTime from, final OffsetDateTime to) {
    return dao.countAssetBlobsWithinDuration(from, to);
  }

  /**
   * A page of the asset blobs made within [from, to); the token is the offset of the next page.
   */
  public Continuation<AssetReconcileData> browseAssetBlobsWithinDuration(
      final int limit,
      final OffsetDateTime from,
      final OffsetDateTime to,
      @Nullable final String continuationToken)
  {
    int offset = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    List<AssetReconcileData> page = dao.browseAssetBlobsWithinDuration(limit, offset, from, to);
    String next = page.size() < limit ? null : String.valueOf(offset + page.size());
    return new ContinuationPage<>(page, next);
  }

  public List<AssetReconcileData> browseAssetBlobsByBlobRefs(final List<BlobRef> blobRefs) {
    return blobRefs.isEmpty() ? List.of() : dao.browseAssetBlobsByBlobRefs(blobRefs);
  }

  private static class ContinuationPage<E>
      extends ArrayList<E>
      implements Continuation<E>
  {
    private final String next;

    ContinuationPage(final List<E> page, @Nullable final String next) {
      super(page);
      this.next = next;
    }

    @Override
    public String nextContinuationToken() {
      return next;
    }
  }

  /**
   * Stores the asset blob's (new) blob reference; a blob it was moved from during a repository move goes then.
   */
  public boolean updateBlobRef(final AssetBlob assetBlob) {
    boolean updated = dao.updateBlobRef((AssetBlobData) assetBlob);
    if (updated) {
      blobStoreManager.referenced(assetBlob.blobRef());
    }
    return updated;
  }
}
