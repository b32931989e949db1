/*
 * Declares the operations used to move a repository's blobs to a target blob store, keyed by
 * repository name, target blob store name and task id; only moveBlobs declares a checked
 * exception, InterruptedException, which callers must handle.
 */
package com.telralix.nexus.repository.move;

import com.telralix.nexus.repository.move.tasks.RepositoryMoveTask;

import java.util.List;

import org.sonatype.nexus.scheduling.TaskInfo;

public interface RepositoryMover {
  void initialize(String repositoryName, String targetBlobStoreName, String taskId);

  void cleanup(String taskId);

  List<TaskInfo> findMoveTasks(String repositoryName, String message);

  void moveBlobs(RepositoryMoveTask task, String repositoryName, String taskName, boolean hasAlreadyExported)
      throws InterruptedException;

  void updateRepositoryBlobstoreConfiguration(String repositoryName, String targetBlobStoreName);

  void validateRepositoryMove(String repositoryName, String targetBlobStoreName, String taskId);
}
