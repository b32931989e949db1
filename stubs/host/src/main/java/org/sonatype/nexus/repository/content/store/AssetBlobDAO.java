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
}
