/*
 * Stand-in for the older host's repository API: the repositories of the server, by id.
 */
package org.sonatype.nexus.proxy.registry;

import java.util.List;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryRegistry
{
  Repository getRepository(String repositoryId) throws NoSuchRepositoryException;

  <F> List<F> getRepositoriesWithFacet(Class<F> facet);

  <F> F getRepositoryWithFacet(String repositoryId, Class<F> facet) throws NoSuchRepositoryException;

  List<Repository> getRepositories();

  /**
   * The groups having the repository among their members.
   */
  List<GroupRepository> getGroupsOfRepository(Repository repository);
}
