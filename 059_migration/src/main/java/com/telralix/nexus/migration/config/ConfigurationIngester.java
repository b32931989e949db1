package com.telralix.nexus.migration.config;

/**
 * Ingest configuration from old instance and update the new instance appropriately.
 */
public interface ConfigurationIngester
{
  /**
   * Reads one kind of configuration from the old instance and applies it here.
   */
  void ingest();
}
