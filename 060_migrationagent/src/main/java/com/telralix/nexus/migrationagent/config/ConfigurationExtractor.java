package com.telralix.nexus.migrationagent.config;

/**
 * Extracts information from saved configuration to be used for migration.
 */
public interface ConfigurationExtractor {

  /**
   * Returns Object, so the concrete type is up to each implementation.
   */
  Object getConfiguration();

}
