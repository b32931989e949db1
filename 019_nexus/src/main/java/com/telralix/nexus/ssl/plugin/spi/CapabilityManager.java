package com.telralix.nexus.ssl.plugin.spi;

import org.sonatype.nexus.plugins.capabilities.CapabilityReference;

/**
 * Switches the trust store on or off for one kind of connection, through the capability that
 * enables it; implementations are named by the kind.
 */
public interface CapabilityManager
{
  /**
   * The capability enabling the trust store for the id; null when there is none.
   */
  CapabilityReference get(String id);

  /**
   * Creates the capability when missing, otherwise enables or disables it.
   */
  CapabilityReference enable(String id, boolean enabled) throws Exception;
}
