package com.telralix.nexus.plugins.healthcheck.service;

import java.util.Map;
import java.util.Optional;

/**
 * Configuration for REPLO, this is used to persist the IQ server details
 * and the enabled state of repositories.
 *
 */
public interface RepositoryHealthCheckConfiguration
{
  Optional<String> insightUrl();

  Optional<Boolean> useTrustStore();

  Optional<Integer> scanRate();

  Optional<Integer> httpTimeout();


  /**
   * Maps each repository name to whether health checks are enabled for it.
   */
  Map<String,Boolean> getRepositoryEnabled();
}
