/*
 * Stand-in for the older host's capabilities: conditions on a repository, named by a capability's settings
 * when the condition is checked.
 */
package org.sonatype.nexus.plugins.capabilities.support.condition;

import org.sonatype.nexus.plugins.capabilities.Condition;

public interface RepositoryConditions
{
  /**
   * Satisfied while the repository is in service (its local status).
   */
  Condition repositoryIsInService(RepositoryId repositoryId);

  /**
   * Satisfied while the (proxy) repository is not blocked from reaching its remote.
   */
  Condition repositoryIsNotBlocked(RepositoryId repositoryId);

  /**
   * Satisfied while the repository exists.
   */
  Condition repositoryExists(RepositoryId repositoryId);

  /**
   * Gives the id of the repository, or null while it is not known.
   */
  interface RepositoryId
  {
    String get();
  }
}
