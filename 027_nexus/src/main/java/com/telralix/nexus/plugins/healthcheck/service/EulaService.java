package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Service for checking/accepting EULA presence.
 *
 */
public interface EulaService
{
  /**
   * Return whether the EULA was accepted before.
   */
  boolean isEulaAccepted();

  /**
   * Accept the EULA, setting the flag to true.
   */
  void acceptEula();

  /**
   * Clears the flag to reset the EULA.
   */
  void clearEula();
}
