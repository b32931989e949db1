/*
 * Stand-in for the host's upgrade service: the upgrade of the data store of a deployment, started by a user.
 */
package org.sonatype.nexus.upgrade;

import java.util.Optional;

public interface UpgradeService
{
  void initiate(String user) throws Exception;

  boolean requiresMigration();

  boolean isInProgress();

  /**
   * How the last upgrade of the deployment ended, if it is known.
   */
  Optional<?> getClusterDatabaseUpgradeResult();

  boolean clearResult(boolean forceClear);
}
