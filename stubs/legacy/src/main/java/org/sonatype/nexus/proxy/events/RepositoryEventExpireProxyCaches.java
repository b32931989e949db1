/*
 * Stand-in for the older host's proxy API: the cached remote items of a proxy repository were expired under a
 * path.
 */
package org.sonatype.nexus.proxy.events;

import java.util.Map;

import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryEventExpireProxyCaches
    extends RepositoryEventExpireCaches
{
  public RepositoryEventExpireProxyCaches(final Repository repository, final String path,
                                          final Map<String, Object> requestContext, final boolean cacheAltered)
  {
    super(repository, path, requestContext, cacheAltered);
  }
}
