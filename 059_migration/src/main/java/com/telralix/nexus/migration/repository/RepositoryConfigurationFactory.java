package com.telralix.nexus.migration.repository;

import java.util.Map;

import org.sonatype.nexus.repository.config.Configuration;

/**
 * Converts migration step configuration maps into repository configurations.
 */
public interface RepositoryConfigurationFactory
{

  /**
   * Transform migration specific configuration into an NX-style repository configuration.
   */
  Configuration create(Map<String, Object> config) throws Exception;
}
