/*
 * Stand-in for the host's content events: the attributes of a content repository changed on this node.
 */
package org.sonatype.nexus.repository.content.event.repository;

import java.util.Optional;

import org.sonatype.nexus.repository.Repository;

public class ContentRepositoryAttributesEvent
{
  private final Repository repository;

  public ContentRepositoryAttributesEvent(final Repository repository) {
    this.repository = repository;
  }

  public Optional<Repository> getRepository() {
    return Optional.ofNullable(repository);
  }
}
