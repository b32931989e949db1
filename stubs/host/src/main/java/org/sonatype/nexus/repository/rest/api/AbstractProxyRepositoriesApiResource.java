/*
 * Stand-in for the host's REST base of proxy repositories of one format: the repository REST base, read also
 * with the format and type of the request's path.
 */
package org.sonatype.nexus.repository.rest.api;

import org.sonatype.nexus.repository.rest.api.model.AbstractApiRepository;
import org.sonatype.nexus.repository.rest.api.model.ProxyRepositoryApiRequest;

public abstract class AbstractProxyRepositoriesApiResource<T extends ProxyRepositoryApiRequest>
    extends AbstractRepositoriesApiResource<T>
{
  public AbstractApiRepository getRepository(final FormatAndType formatAndType, final String repositoryName) {
    return getRepository(repositoryName);
  }
}
