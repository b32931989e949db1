/*
 * Stand-in for the older host's proxy API: base of the events telling that caches of a repository were expired
 * under a path, by a request with the given context.
 */
package org.sonatype.nexus.proxy.events;

import java.util.Map;

import org.sonatype.nexus.proxy.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class RepositoryEventExpireCaches
    extends RepositoryEvent
{
  private final String path;

  private final Map<String, Object> requestContext;

  private final boolean cacheAltered;

  public RepositoryEventExpireCaches(final Repository repository, final String path,
                                     final Map<String, Object> requestContext, final boolean cacheAltered)
  {
    super(repository);
    this.path = checkNotNull(path);
    this.requestContext = checkNotNull(requestContext);
    this.cacheAltered = cacheAltered;
  }

  public String getPath() {
    return path;
  }

  public Map<String, Object> getRequestContext() {
    return requestContext;
  }

  /**
   * Whether anything was actually expired.
   */
  public boolean isCacheAltered() {
    return cacheAltered;
  }
}
