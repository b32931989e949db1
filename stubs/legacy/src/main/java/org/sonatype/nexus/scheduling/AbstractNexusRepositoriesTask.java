/*
 * Stand-in for the older host's scheduler: base of the tasks working on one repository (its id in
 * a parameter) or on all (no id).
 */
package org.sonatype.nexus.scheduling;

import javax.inject.Inject;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

public abstract class AbstractNexusRepositoriesTask<T>
    extends AbstractNexusTask<T>
{
  @Inject
  private RepositoryRegistry repositoryRegistry;

  /**
   * The name of the parameter holding the repository id.
   */
  protected abstract String getRepositoryFieldId();

  protected RepositoryRegistry getRepositoryRegistry() {
    return repositoryRegistry;
  }

  /**
   * The repository id; null for all repositories.
   */
  public String getRepositoryId() {
    String id = getParameter(getRepositoryFieldId());
    return id == null || id.trim().isEmpty() ? null : id;
  }

  public void setRepositoryId(final String repositoryId) {
    addParameter(getRepositoryFieldId(), repositoryId);
  }

  /**
   * The name of the repository, or its id when it is no longer known.
   */
  public String getRepositoryName() {
    try {
      return repositoryRegistry.getRepository(getRepositoryId()).getName();
    }
    catch (NoSuchRepositoryException e) {
      return getRepositoryId();
    }
  }
}
