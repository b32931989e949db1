package com.telralix.nexus.migrationagent;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * Upgrade: Agent capability configuration.
 */
public class MigrationAgentCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  /**
   * The token remote callers must present.
   */
  private String accessToken;

  public MigrationAgentCapabilityConfiguration(final Map<String, String> properties) {
    accessToken = properties.get(MigrationAgentCapabilityDescriptor.P_ACCESS_TOKEN);
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(final String accessToken) {
    this.accessToken = accessToken;
  }

  @Override
  public Map<String, String> asMap() {
    return ImmutableMap.of(MigrationAgentCapabilityDescriptor.P_ACCESS_TOKEN, accessToken);
  }

  @Override
  public String toString() {
    // the token is a secret; only whether one is set is shown
    return getClass().getSimpleName() + "{accessToken=" + (accessToken != null ? "****" : null) + '}';
  }
}
