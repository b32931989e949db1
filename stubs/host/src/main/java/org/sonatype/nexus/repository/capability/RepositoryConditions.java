/*
 * Stand-in for the host's repository conditions: a named repository exists, or is online.
 */
package org.sonatype.nexus.repository.capability;

import java.util.function.Supplier;

import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class RepositoryConditions
{
  private final ObjectProvider<RepositoryManager> repositoryManager;

  public RepositoryConditions(final ObjectProvider<RepositoryManager> repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  /**
   * Here a condition looks the repository up each time it is asked; the host's conditions follow
   * repository events instead.
   */
  public Condition repositoryExists(final Supplier<String> repositoryName) {
    return () -> repository(repositoryName) != null;
  }

  public Condition repositoryIsOnline(final Supplier<String> repositoryName) {
    return () -> {
      Repository repository = repository(repositoryName);
      return repository != null && repository.getConfiguration().isOnline();
    };
  }

  private Repository repository(final Supplier<String> repositoryName) {
    String name = repositoryName.get();
    return name == null ? null : repositoryManager.getObject().get(name);
  }
}
