/*
 * Stand-in for the host's content store: the asset blobs of a format (schema template, "${format}").
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.SchemaTemplate;

@SchemaTemplate("format")
public interface AssetBlobDAO
    extends ContentDataAccess
{
  void createAssetBlob(AssetBlobData assetBlob);

  Optional<AssetBlobData> readAssetBlob(@Param("assetBlobId") int assetBlobId);

  boolean deleteAssetBlob(@Param("assetBlobId") int assetBlobId);
}
