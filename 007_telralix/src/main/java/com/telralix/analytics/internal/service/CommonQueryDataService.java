package com.telralix.analytics.internal.service;

import org.sonatype.nexus.repository.Repository;

/**
 * DataService providing various methods for query specific data.
 */

public interface CommonQueryDataService {

  /**
   * Get the component count of the nexus instance
   *
   * @param allRepositories
   * @return component count
   */
  long getComponentCount(Iterable<Repository> allRepositories);

  /**
   * Get the asset count of the nexus instance
   *
   * @param allRepositories
   * @return asset count
   */
  long getAssetCount(Iterable<Repository> allRepositories);

}
