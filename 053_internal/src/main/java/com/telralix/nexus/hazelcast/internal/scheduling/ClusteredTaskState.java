/*
 * Holds one node's view of one task: its node id and current state, plus an optional run state and
 * the end state, start time and duration of the last run. Instances are immutable. The Hazelcast
 * store builds one for each registered node when a task's clustered state is queried, and the
 * scheduler folds that list into one external task state.
 */
package com.telralix.nexus.hazelcast.internal.scheduling;

import java.util.Date;

import javax.annotation.Nullable;

import org.sonatype.nexus.scheduling.TaskState;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Clustered {@link TaskState}.
 */
public class ClusteredTaskState
{
  private final String nodeId;

  private final TaskState state;

  private final TaskState runState;

  private final TaskState lastEndState;

  private final Date lastRunStarted;

  private final Long lastRunDuration;

  public ClusteredTaskState(final String nodeId,
                            final TaskState state,
                            @Nullable final TaskState runState,
                            @Nullable final TaskState lastEndState,
                            @Nullable final Date lastRunStarted,
                            @Nullable final Long lastRunDuration) {
    // Node id and state are mandatory and fail fast with NullPointerException. The other four
    // values stay null when a node has no run to report.
    this.nodeId = checkNotNull(nodeId);
    this.state = checkNotNull(state);
    this.runState = runState;
    this.lastEndState = lastEndState;
    this.lastRunStarted = lastRunStarted;
    this.lastRunDuration = lastRunDuration;
  }

  public String getNodeId() {
    return nodeId;
  }

  public TaskState getState() {
    return state;
  }

  @Nullable
  public TaskState getRunState() {
    return runState;
  }

  @Nullable
  public TaskState getLastEndState() {
    return lastEndState;
  }

  @Nullable
  public Date getLastRunStarted() {
    return lastRunStarted;
  }

  @Nullable
  public Long getLastRunDuration() {
    return lastRunDuration;
  }

  @Override
  public String toString() {
    // Lists every field, including nulls, so the per-node entries of one task can be compared in
    // log output.
    return getClass().getSimpleName() + '{'
        + "nodeId=" + nodeId
        + ", state=" + state
        + ", runState=" + runState
        + ", lastEndState=" + lastEndState
        + ", lastRunStarted=" + lastRunStarted
        + ", lastRunDuration=" + lastRunDuration
        + '}';
  }
}
