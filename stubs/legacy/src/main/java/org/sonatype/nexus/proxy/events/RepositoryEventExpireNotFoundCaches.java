/*
 * Stand-in for the older host's proxy API: the not-found cache of a repository was expired under a path.
 */
package org.sonatype.nexus.proxy.events;

import java.util.Map;

import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryEventExpireNotFoundCaches
    extends RepositoryEventExpireCaches
{
  public RepositoryEventExpireNotFoundCaches(final Repository repository, final String path,
                                             final Map<String, Object> requestContext, final boolean cacheAltered)
  {
    super(repository, path, requestContext, cacheAltered);
  }
}
