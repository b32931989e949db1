/*
 * Stand-in for the host's content events: something changed in a repository's content.
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Optional;

import org.sonatype.nexus.repository.Repository;

public abstract class ContentStoreEvent
{
  private final Repository repository;

  protected ContentStoreEvent(final Repository repository) {
    this.repository = repository;
  }

  public Optional<Repository> getRepository() {
    return Optional.ofNullable(repository);
  }
}
