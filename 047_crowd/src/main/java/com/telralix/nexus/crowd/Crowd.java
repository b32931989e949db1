package com.telralix.nexus.crowd;

import com.atlassian.crowd.service.client.CrowdClient;

import javax.annotation.Nullable;

/**
 * Facility for accessing Crowd functionality.
 */
public interface Crowd
{
  /**
   * Update the current configuration.
   */
  Crowd configure(CrowdConfiguration configuration);

  /**
   * Returns the active configuration, or {@code null} if not yet configured.
   */
  @Nullable
  CrowdConfiguration configuration();

  /**
   * Returns an instance of a Crowd client using the active configuration.
   *
   * If a client can not be returned a proxy client will be returned which throws for all method invocations.
   *
   * @see #configuration()
   */
  CrowdClient client();

  /**
   * Returns an instance of a Crowd client using the given configuration.
   */
  CrowdClient client(CrowdConfiguration configuration);

  /**
   * Check if Crowd is enabled.
   */
  boolean isEnabled();

  /**
   * Enable or disable Crowd.
   *
   * @throws IllegalStateException If Crowd is not configured yet.
   */
  void setEnabled(boolean enabled);

  /**
   * Check if the Crowd authentication realm is active.
   *
   * @see #isEnabled()
   */
  boolean isRealmActive();

  /**
   * Activate or deactivate the Crowd authentication realm.
   */
  void setRealmActive(boolean enabled);
}
