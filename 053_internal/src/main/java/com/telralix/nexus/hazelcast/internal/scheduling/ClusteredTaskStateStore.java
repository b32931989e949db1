package com.telralix.nexus.hazelcast.internal.scheduling;

import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.scheduling.TaskInfo;

/**
 * Store/query the clustered representation of {@link org.sonatype.nexus.scheduling.TaskState} for all nodes.
 */
public interface ClusteredTaskStateStore
{
  /**
   * Sets the local representation of the task state for local node.
   */
  void setLocalState(TaskInfo taskInfo);

  /**
   * Removes the clustered representation of the task state for all nodes.
   */
  void removeClusteredState(String id);

  /**
   * Returns the clustered representation of the task state for all nodes.
   *
   * @return null if local-only/non-clustered.
   */
  @Nullable
  List<ClusteredTaskState> getClusteredState(String id);
}
