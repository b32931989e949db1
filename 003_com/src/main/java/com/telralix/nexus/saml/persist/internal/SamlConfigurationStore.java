/*
 * Interface for loading, creating, updating and deleting the single stored SAML configuration, and
 * for making a new empty entity to fill before saving it.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import javax.annotation.Nullable;

/**
 * Store for the SAML configuration.
 */
public interface SamlConfigurationStore
{
  /**
   * Null means no configuration has been stored yet.
   */
  @Nullable
  SamlConfiguration load();

  void create(final SamlConfiguration samlConfiguration);

  void update(final SamlConfiguration samlConfiguration);

  void delete(final String id);

  SamlConfiguration newEntity();
}
