/*
 * Stand-in for the host's hook on proxy caching: asked by the proxy facet before it fetches content it has not
 * cached yet; may refuse (for example under the community edition's usage limits) by throwing.
 */
package org.sonatype.nexus.repository.proxy;

import org.sonatype.nexus.repository.Repository;

public interface ProxyCacheThrottle
{
  /**
   * @throws BypassHttpErrorException the answer to give the client instead, when the repository may not cache new
   *                                  content now
   */
  void checkCaching(Repository repository);
}
