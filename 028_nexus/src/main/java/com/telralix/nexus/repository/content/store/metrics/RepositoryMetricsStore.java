package com.telralix.nexus.repository.content.store.metrics;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.rest.api.RepositoryMetricsDTO;

/**
 * Store behind the metrics service and tasks. initialize is called by RepositoryMetricsInitTask.
 * update receives the set already filtered in RepositoryMetricsServiceImpl.runUpdate.
 * browseAssetsMissingBlobSize pages with a continuation token, and the matching DAO parameter is
 * nullable for the first page.
 */
public interface RepositoryMetricsStore
{
  /**
   * Initialize the repository size metrics table
   */
  void initialize();

  /**
   * Update metrics for the provided set of Repositories.
   * @param repositories
   */
  void update(final Set<Repository> repositories);

  /**
   * Delete record related to the provided repositoryName.
   * @param repositoryName
   */
  void delete(final String repositoryName);

  /**
   * Get repository stats header
   *
   * @param repositoryName
   * @return
   */
  Optional<RepositoryMetricsDTO> get(final String repositoryName);

  /**
   * List repository stats header
   * @return
   */
  List<RepositoryMetricsDTO> list();

  /**
   * Does the repository for the provided format have assets missing their blob size?
   *
   * @param format
   * @return
   */
  boolean hasAssetsMissingBlobSize(final String format);

  /**
   * Browse for assets missing their blob size.
   *
   * @param format
   * @param limit
   * @param continuationToken
   * @return
   */
  Continuation<AssetData> browseAssetsMissingBlobSize(final String format,
                                                      final int limit,
                                                      final String continuationToken);

  /**
   * Update the asset blob size.
   *
   * @param format     repository format
   * @param asset      asset data
   */
  void updateAssetBlobSize(final String format, final AssetData asset);
}
