/*
 * Stand-in for the older host's automatic routing: a repository published its prefix file.
 */
package org.sonatype.nexus.proxy.maven.routing.events;

import org.sonatype.nexus.proxy.maven.MavenRepository;

public class PrefixFilePublishedRepositoryEvent
    extends AbstractRoutingRepositoryEvent
{
  public PrefixFilePublishedRepositoryEvent(final MavenRepository repository) {
    super(repository);
  }
}
