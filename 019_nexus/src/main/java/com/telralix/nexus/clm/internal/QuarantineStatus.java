package com.telralix.nexus.clm.internal;

/**
 * Quarantine status.
 *
 */
public enum QuarantineStatus
{
  /**
   * Item quarantine is disabled or item is not quarantined.
   */
  ALLOW,

  /**
   * Item is quarantined
   */
  DENY,

  /**
   * Item quarantine status is unknown
   */
  PENDING
}
