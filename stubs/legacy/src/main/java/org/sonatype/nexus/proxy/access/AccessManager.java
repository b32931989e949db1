/*
 * Stand-in for the older host's repository API: decides whether the current request may do an
 * action on a repository's item.
 */
package org.sonatype.nexus.proxy.access;

import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public interface AccessManager
{
  void decide(Repository repository, ResourceStoreRequest request, Action action) throws AccessDeniedException;
}
