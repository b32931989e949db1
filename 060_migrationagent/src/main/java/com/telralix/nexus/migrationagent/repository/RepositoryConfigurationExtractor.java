package com.telralix.nexus.migrationagent.repository;

import java.util.Map;

import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Extracts configuration details for a migration between S1 and S2.
 *
 * Configuration is an unspecified key/value pair.
 */
public interface RepositoryConfigurationExtractor
{
  /**
   * Extracts instance configuration from the given repository.
   */
  Map<String,Object> getConfiguration(Repository repository);
}
