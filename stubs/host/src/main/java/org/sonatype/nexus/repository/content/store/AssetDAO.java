/*
 * Stand-in for the host's content store: the assets of a format (schema template, "${format}"); pages of
 * assets continue after the asset id given as token.
 */
package org.sonatype.nexus.repository.content.store;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.SchemaTemplate;

@SchemaTemplate("format")
public interface AssetDAO
    extends ContentDataAccess
{
  void createAsset(AssetData asset);

  Optional<AssetData> readAsset(@Param("assetId") int assetId);

  Optional<AssetData> readPath(@Param("repositoryId") int repositoryId, @Param("path") String path);

  List<AssetData> browseAssets(
      @Param("repositoryId") int repositoryId,
      @Param("limit") int limit,
      @Param("continuationToken") @Nullable String continuationToken);

  List<AssetData> browseComponentAssets(
      @Param("repositoryId") int repositoryId,
      @Param("componentId") int componentId);

  void updateAsset(AssetData asset);

  /**
   * Stores the asset's created and last downloaded times.
   */
  void updateAssetTimes(AssetData asset);

  boolean deleteAsset(@Param("assetId") int assetId);
}
