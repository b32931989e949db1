/*
 * Stand-in for the older host's repository API: base of the request strategies; lets every request
 * through.
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;

public abstract class AbstractRequestStrategy
    implements RequestStrategy
{
  @Override
  public void onHandle(final Repository repository, final ResourceStoreRequest request, final Action action)
      throws ItemNotFoundException
  {
  }
}
