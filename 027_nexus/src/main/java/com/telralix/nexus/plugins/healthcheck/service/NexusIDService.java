package com.telralix.nexus.plugins.healthcheck.service;

/**
 * A unique ID that can be mapped to this Nexus instance across data sets.
 *
 */
public interface NexusIDService
{
  /**
   * Returns the same ID on every call once it has been generated.
   */
  String getNexusID();
}
