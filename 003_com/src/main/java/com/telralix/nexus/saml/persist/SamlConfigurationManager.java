package com.telralix.nexus.saml.persist;

import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

/**
 * Manages at most one SAML configuration per instance. loadConfiguration may return null, and
 * update expects a configuration with the same id to be persisted already.
 */
public interface SamlConfigurationManager
{
  /**
   * Create a new default configuration.
   */
  SamlConfiguration newConfiguration();

  /**
   * Load the configuration, if one is persisted for this instance.
   *
   * @return configuration or {@code null}
   */
  SamlConfiguration loadConfiguration();

  /**
   * Create a new configuration, replacing any previous persisted configuration.
   */
  SamlConfiguration create(final SamlConfiguration configuration);

  /**
   *
   * @param configuration the configuration object
   * @return the persisted configuration if the operation succeeded
   */
  SamlConfiguration update(final SamlConfiguration configuration);

  /**
   * Delete configuration and ensure re-initialization when next accessed.
   */
  void delete();

  /**
   * Is SAML SSO configured and enabled.
   */
  boolean isConfigured();
}
