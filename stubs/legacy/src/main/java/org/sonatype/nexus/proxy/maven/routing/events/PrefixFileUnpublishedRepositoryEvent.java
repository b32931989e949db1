/*
 * Stand-in for the older host's automatic routing: a repository withdrew its prefix file.
 */
package org.sonatype.nexus.proxy.maven.routing.events;

import org.sonatype.nexus.proxy.maven.MavenRepository;

public class PrefixFileUnpublishedRepositoryEvent
    extends AbstractRoutingRepositoryEvent
{
  public PrefixFileUnpublishedRepositoryEvent(final MavenRepository repository) {
    super(repository);
  }
}
