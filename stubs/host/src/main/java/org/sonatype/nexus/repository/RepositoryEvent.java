/*
 * Stand-in for the host's repository events: something happened to a repository.
 */
package org.sonatype.nexus.repository;

public abstract class RepositoryEvent
{
  private final Repository repository;

  protected RepositoryEvent(final Repository repository) {
    this.repository = repository;
  }

  public Repository getRepository() {
    return repository;
  }
}
