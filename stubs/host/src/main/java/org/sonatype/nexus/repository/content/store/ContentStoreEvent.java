/*
 * Stand-in for the host's content events: something changed in a repository's content.
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Optional;

import org.sonatype.nexus.repository.Repository;

public abstract class ContentStoreEvent
{
  private Repository repository;

  private int contentRepositoryId;

  private String format;

  protected ContentStoreEvent(final Repository repository) {
    this.repository = repository;
  }

  /**
   * An event of a store, about the content repository with the id; the store names the format and repository.
   */
  protected ContentStoreEvent(final int contentRepositoryId) {
    this.contentRepositoryId = contentRepositoryId;
  }

  public int getContentRepositoryId() {
    return contentRepositoryId;
  }

  public String getFormat() {
    return format;
  }

  void setFormat(final String format, final Repository repository) {
    this.format = format;
    this.repository = repository;
  }

  public Optional<Repository> getRepository() {
    return Optional.ofNullable(repository);
  }
}
