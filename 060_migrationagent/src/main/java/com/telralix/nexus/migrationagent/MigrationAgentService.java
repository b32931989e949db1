package com.telralix.nexus.migrationagent;

import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Migration Agent service.
 */
public interface MigrationAgentService
    extends Lifecycle
{
  /**
   * Determine if the agent is enabled.
   */
  boolean isEnabled();

  /**
   * Set access-token.
   */
  void setAccessToken(String accessToken);

  /**
   * Get access-token.
   *
   * Used by {@link #isAccessTokenValid} to determine if the token is valid.
   */
  String getAccessToken();

  /**
   * Check if access-token is valid.
   */
  boolean isAccessTokenValid(String accessToken);
}
