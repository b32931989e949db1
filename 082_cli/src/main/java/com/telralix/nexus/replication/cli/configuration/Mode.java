package com.telralix.nexus.replication.cli.configuration;

/**
 * Replication either runs once, and exits, or runs indefinitely sleeping between runs.
 */
public enum Mode
{
  /**
   * ReplicatorConfiguration starts in RUN_ALWAYS unless the mode is set.
   */
  RUN_ONCE, RUN_ALWAYS
}
