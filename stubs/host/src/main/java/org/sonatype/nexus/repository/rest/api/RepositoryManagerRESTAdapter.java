/*
 * Stand-in for the host's REST repository lookup: a repository by name for a REST call (422 without a name,
 * 404 for an unknown one).
 */
package org.sonatype.nexus.repository.rest.api;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.stereotype.Component;

@Component
public class RepositoryManagerRESTAdapter
{
  private final RepositoryManager repositoryManager;

  public RepositoryManagerRESTAdapter(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  public Repository getRepository(final String repositoryId) {
    if (repositoryId == null || repositoryId.isBlank()) {
      throw new WebApplicationException("Parameter 'repository' is required", 422);
    }
    Repository repository = repositoryManager.get(repositoryId);
    if (repository == null) {
      throw new NotFoundException("Unable to locate repository with id " + repositoryId);
    }
    return repository;
  }
}
