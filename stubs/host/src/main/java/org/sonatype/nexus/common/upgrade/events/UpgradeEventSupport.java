/*
 * Stand-in for the host's upgrade events: an upgrade of the data store started or ended, by a user, for nodes.
 */
package org.sonatype.nexus.common.upgrade.events;

import java.util.List;

import org.sonatype.nexus.common.event.EventWithSource;

public class UpgradeEventSupport
    extends EventWithSource
{
  private final String user;

  private final String schemaVersion;

  private final List<String> migrations;

  public UpgradeEventSupport(final String user, final String schemaVersion, final List<String> migrations) {
    this.user = user;
    this.schemaVersion = schemaVersion;
    this.migrations = migrations;
  }

  public String getUser() {
    return user;
  }

  public String getSchemaVersion() {
    return schemaVersion;
  }

  public List<String> getMigrations() {
    return migrations;
  }
}
