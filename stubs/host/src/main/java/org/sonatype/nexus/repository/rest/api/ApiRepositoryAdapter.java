/*
 * Stand-in for the host's repository REST API: a repository as read over REST; a format's adapter bean is
 * qualified by the format's name.
 */
package org.sonatype.nexus.repository.rest.api;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.rest.api.model.AbstractApiRepository;

public interface ApiRepositoryAdapter
{
  AbstractApiRepository adapt(Repository repository);
}
