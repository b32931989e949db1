/*
 * Stand-in for the host's upgrade events: the upgrade of the data store ended well.
 */
package org.sonatype.nexus.common.upgrade.events;

import java.util.List;

public class UpgradeCompletedEvent
    extends UpgradeEventSupport
{
  public UpgradeCompletedEvent(final String user, final String schemaVersion, final List<String> migrations) {
    super(user, schemaVersion, migrations);
  }
}
