/*
 * Stand-in for the host's security configuration source: the configuration in force.
 */
package org.sonatype.nexus.security.config;

import org.springframework.stereotype.Component;

@Component
public class SecurityConfigurationSource
{
  private final MemorySecurityConfiguration configuration;

  public SecurityConfigurationSource(final MemorySecurityConfiguration configuration) {
    this.configuration = configuration;
  }

  public SecurityConfiguration getConfiguration() {
    return configuration;
  }
}
