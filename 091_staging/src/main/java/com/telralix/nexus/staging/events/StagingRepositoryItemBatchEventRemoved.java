package com.telralix.nexus.staging.events;

import java.util.List;

import com.google.common.base.Preconditions;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Event that notifies that the items at the given paths were removed from a staging repository at
 * once (when it was dropped), so that listeners such as the indexer drop them in one batch.
 */
public class StagingRepositoryItemBatchEventRemoved
{
  private final Repository repository;

  private final List<String> paths;

  public StagingRepositoryItemBatchEventRemoved(final Repository repository, final List<String> paths) {
    this.repository = Preconditions.checkNotNull(repository);
    this.paths = Preconditions.checkNotNull(paths);
  }

  public Repository getRepository() {
    return repository;
  }

  public List<String> getPaths() {
    return paths;
  }
}
