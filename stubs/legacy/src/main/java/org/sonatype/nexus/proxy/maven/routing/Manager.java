/*
 * Stand-in for the older host's automatic routing: keeps the prefix files of the Maven
 * repositories.
 */
package org.sonatype.nexus.proxy.maven.routing;

import java.io.IOException;

import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.maven.MavenRepository;

public interface Manager
{
  /**
   * Rebuilds the prefix file of the proxy at once; throws IllegalStateException when routing is off
   * for it.
   */
  boolean forceProxyQuickUpdatePrefixFile(MavenProxyRepository mavenProxyRepository) throws IllegalStateException;

  /**
   * Withdraws the published prefix file of the repository.
   */
  void unpublish(MavenRepository mavenRepository) throws IOException;

  /**
   * Request context flag: a fetch for which routing must not answer from the not-found state.
   */
  String ROUTING_REQUEST_NFS_FLAG_KEY = Manager.class.getName() + ".nfsFlag";
}
