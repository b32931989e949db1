/*
 * Stand-in for the host's upgrade events: the upgrade of the data store failed.
 */
package org.sonatype.nexus.common.upgrade.events;

import java.util.List;

public class UpgradeFailedEvent
    extends UpgradeEventSupport
{
  private final String errorMessage;

  public UpgradeFailedEvent(
      final String user,
      final String schemaVersion,
      final List<String> migrations,
      final String errorMessage)
  {
    super(user, schemaVersion, migrations);
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
