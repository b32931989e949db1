/*
 * Stand-in for the older host's repository API: asked by a repository before it serves a request;
 * throws to refuse it.
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;

public interface RequestStrategy
{
  void onHandle(Repository repository, ResourceStoreRequest request, Action action) throws ItemNotFoundException;
}
