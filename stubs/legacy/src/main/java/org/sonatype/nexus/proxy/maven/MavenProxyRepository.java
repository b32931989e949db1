/*
 * Stand-in for the older host's Maven support: a Maven proxy repository.
 */
package org.sonatype.nexus.proxy.maven;

import org.sonatype.nexus.proxy.repository.ProxyRepository;

public interface MavenProxyRepository
    extends MavenRepository, ProxyRepository
{
  void setDownloadRemoteIndexes(boolean downloadRemoteIndexes);
}
