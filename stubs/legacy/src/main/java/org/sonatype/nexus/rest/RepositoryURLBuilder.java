/*
 * Stand-in for the older host's REST layer: the URL clients fetch a repository's content at.
 */
package org.sonatype.nexus.rest;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryURLBuilder
{
  String getRepositoryContentUrl(Repository repository);

  String getRepositoryContentUrl(String repositoryId) throws NoSuchRepositoryException;
}
