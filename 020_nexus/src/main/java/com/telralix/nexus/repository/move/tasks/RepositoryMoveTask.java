/*
 * Runs a repository move as a scheduled task whose configuration carries the repository and target
 * blob store names under the two keys declared here. Execution validates the move, initializes the
 * mover with the task id, copies the blobs and then repoints the repository's configuration.
 * Cleanup with the task id runs whether or not the copy or the update throws.
 */
package com.telralix.nexus.repository.move.tasks;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.move.RepositoryMover;

import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Moves the blobs of a repository to another blob store, then points the repository at it.
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(pro = true)
public class RepositoryMoveTask
    extends TaskSupport
{
  public static final String REPOSITORY_NAME = "repositoryName";

  public static final String TARGET_BLOB_STORE_NAME = "targetBlobStoreName";

  private final RepositoryMover repositoryMover;

  public RepositoryMoveTask(final RepositoryMover repositoryMover) {
    this.repositoryMover = Preconditions.checkNotNull(repositoryMover);
  }

  @Override
  protected Object execute() throws Exception {
    String repositoryName = taskConfiguration().getString(REPOSITORY_NAME);
    String targetBlobStoreName = taskConfiguration().getString(TARGET_BLOB_STORE_NAME);
    // Validation runs before the try, so a refused move throws before initialize and never reaches
    // the cleanup.
    repositoryMover.validateRepositoryMove(repositoryName, targetBlobStoreName, getId());
    repositoryMover.initialize(repositoryName, targetBlobStoreName, getId());
    try {
      repositoryMover.moveBlobs(this, repositoryName, getName(), false);
      // Reached only when moveBlobs returns without throwing, so a failed copy leaves the
      // repository's configuration as it was.
      repositoryMover.updateRepositoryBlobstoreConfiguration(repositoryName, targetBlobStoreName);
    }
    finally {
      // Runs for this task id even when moveBlobs or the update fails, and the exception still
      // propagates to the scheduler.
      repositoryMover.cleanup(getId());
    }
    return null;
  }

  @Override
  public String getMessage() {
    return "Move repository " + taskConfiguration().getString(REPOSITORY_NAME) + " to blob store "
        + taskConfiguration().getString(TARGET_BLOB_STORE_NAME);
  }
}
