/*
 * Stand-in for the host's content store: the asset blobs of a format (schema template, "${format}").
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.SchemaTemplate;

@SchemaTemplate("format")
public interface AssetBlobDAO
    extends ContentDataAccess
{
  void createAssetBlob(AssetBlobData assetBlob);

  Optional<AssetBlobData> readAssetBlob(@Param("assetBlobId") int assetBlobId);

  /**
   * Stores when and by whom (user and address) the blob was created.
   */
  void updateAssetBlobOrigin(AssetBlobData assetBlob);

  boolean deleteAssetBlob(@Param("assetBlobId") int assetBlobId);

  Optional<AssetBlobData> readAssetBlobByRef(@Param("blobRef") BlobRef blobRef);

  boolean updateBlobRef(AssetBlobData assetBlob);

  /**
   * The number of asset blobs made within [from, to).
   */
  int countAssetBlobsWithinDuration(
      @Param("from") java.time.OffsetDateTime from,
      @Param("to") java.time.OffsetDateTime to);

  /**
   * Asset blobs made within [from, to), with their assets' repository and path, a page after the offset.
   */
  java.util.List<org.sonatype.nexus.repository.content.AssetReconcileData> browseAssetBlobsWithinDuration(
      @Param("limit") int limit,
      @Param("offset") int offset,
      @Param("from") java.time.OffsetDateTime from,
      @Param("to") java.time.OffsetDateTime to);

  /**
   * Asset blobs of the references, with their assets' repository and path.
   */
  java.util.List<org.sonatype.nexus.repository.content.AssetReconcileData> browseAssetBlobsByBlobRefs(
      @Param("blobRefs") java.util.Collection<BlobRef> blobRefs);
}
