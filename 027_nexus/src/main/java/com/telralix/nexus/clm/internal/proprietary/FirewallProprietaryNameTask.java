package com.telralix.nexus.clm.internal.proprietary;

import org.sonatype.nexus.scheduling.Task;

/**
 * Base interface for the task responsible for batch syncing proprietary component names with CLM
 */
public interface FirewallProprietaryNameTask
    extends Task
{
  /**
   * Task type id. The descriptor, the manager's task lookups and scheduling all key on this value.
   */
  static final String TYPE_ID = "firewall.proprietary.name.sync";
}
