/*
 * Stand-in for the host's repository REST API: a request to make or change a repository, known by its name.
 */
package org.sonatype.nexus.repository.rest.api.model;

public interface RepositoryApiRequest
{
  String getName();
}
