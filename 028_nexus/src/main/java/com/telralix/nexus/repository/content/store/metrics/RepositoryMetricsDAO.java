package com.telralix.nexus.repository.content.store.metrics;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.rest.api.RepositoryMetricsDTO;

public interface RepositoryMetricsDAO
    extends ContentDataAccess
{
  /**
   * Initialize the repository size metrics table
   *
   * @param format
   * @param repositoryNameIds
   */
  void initialize(@Param("format") final String format,
                  @Param("repositoryNameIds") final Map<Integer, String> repositoryNameIds);

  /**
   * For the given repository the metrics will be re-calculated and saved.
   *
   * @param format
   * @param repositoryNameIds
   */
  void update(@Param("format") final String format,
              @Param("repositoryNameIds") final Map<Integer, String> repositoryNameIds);

  /**
   * Delete record related to the provided repositoryName.
   *
   * @param repositoryName
   */
  void delete(@Param("repositoryName") final String repositoryName);

  /**
   * Retrieves repository metrics data for a given repository.
   *
   * @param repositoryName
   * @return RepositoryMetricsDTO
   */
  RepositoryMetricsDTO get(@Param("repositoryName") final String repositoryName);

  /**
   * Retrieves repository metrics data for all repositories in the system.
   *
   * @return List<RepositoryMetricsDTO>
   */
  List<RepositoryMetricsDTO> list();

  /**
   * Does the repository for the provided format have assets missing their blob size?
   *
   * @param format
   * @return boolean
   */
  boolean hasAssetsMissingBlobSize(@Param("format") final String format);

  /**
   * Browse for assets missing their blob size.
   *
   * @param format
   * @param limit
   * @param continuationToken
   * @return Continuation<AssetData>
   */
  Continuation<AssetData> browseAssetsMissingBlobSize(@Param("format") final String format,
                                                      @Param("limit") final int limit,
                                                      @Nullable @Param("continuationToken")
                                                      final String continuationToken);

  /**
   * Update the asset blob size.
   *
   * @param format repository format
   * @param asset  asset data
   */
  void updateAssetBlobSize(@Param("format") final String format, @Param("asset") final AssetData asset);

}
