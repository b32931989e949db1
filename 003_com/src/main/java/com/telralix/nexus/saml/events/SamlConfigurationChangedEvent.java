/*
 * Event carrying a SamlConfigurationDTO snapshot of changed SAML attribute mappings, with the
 * source support of EventWithSource.
 */
package com.telralix.nexus.saml.events;

import com.google.common.base.Preconditions;

import org.sonatype.nexus.common.event.EventWithSource;

public class SamlConfigurationChangedEvent extends EventWithSource {
  private SamlConfigurationDTO samlConfiguration;

  /**
   * Leaves the configuration null, and SamlAuditor ignores such events.
   */
  public SamlConfigurationChangedEvent() {
    // nothing to do
  }

  public SamlConfigurationChangedEvent(final SamlConfigurationDTO samlConfiguration) {
    // Fails fast with NullPointerException on a null DTO.
    this.samlConfiguration = Preconditions.checkNotNull(samlConfiguration);
  }

  public SamlConfigurationDTO getSamlConfiguration() {
    return samlConfiguration;
  }
}
