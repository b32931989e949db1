package com.telralix.nexus.hazelcast.internal.scheduling;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.scheduling.ExternalTaskState;
import org.sonatype.nexus.scheduling.TaskFactory;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskSchedulerImpl;
import org.sonatype.nexus.scheduling.TaskState;
import org.sonatype.nexus.scheduling.spi.SchedulerSPI;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.scheduling.TaskState.CANCELED;
import static org.sonatype.nexus.scheduling.TaskState.FAILED;
import static org.sonatype.nexus.scheduling.TaskState.INTERRUPTED;
import static org.sonatype.nexus.scheduling.TaskState.OK;
import static org.sonatype.nexus.scheduling.TaskState.RUNNING;
import static org.sonatype.nexus.scheduling.TaskState.WAITING;

/**
 * An improved {@link TaskSchedulerImpl} which include cluster-wide information.
 */
@Singleton
@Priority(Integer.MAX_VALUE)
@Named
public class ClusteredTaskSchedulerImpl
    extends TaskSchedulerImpl
{
  private final ClusteredTaskStateStore clusteredTaskStateStore;

  @Inject
  public ClusteredTaskSchedulerImpl(final EventManager eventManager,
                                    final TaskFactory taskFactory,
                                    final ClusteredTaskStateStore clusteredTaskStateStore,
                                    final Provider<SchedulerSPI> scheduler) { // NOSONAR
    super(eventManager, taskFactory, scheduler);
    this.clusteredTaskStateStore = checkNotNull(clusteredTaskStateStore);
  }

  @Nullable
  private List<ClusteredTaskState> getClusteredTaskStateById(final String id) {
    checkNotNull(id);
    return clusteredTaskStateStore.getClusteredState(id);
  }

  @Override
  public ExternalTaskState toExternalTaskState(final TaskInfo taskInfo) {
    List<ClusteredTaskState> clusteredTaskStates = getClusteredTaskStateById(taskInfo.getId());
    // A null list means the store is local-only, so the task's own local state is reported
    // unchanged.
    if (clusteredTaskStates != null) {
      //for clustered tasks, we calculate ExternalTaskState
      // from all nodes' clustered task state
      return new ExternalTaskState(
          getAggregateState(clusteredTaskStates),
          taskInfo.getCurrentState().getNextRun(),
          getAggregateEndState(clusteredTaskStates),
          getAggregateLastRun(clusteredTaskStates),
          getAggregateRunDuration(clusteredTaskStates));
    }
    return new ExternalTaskState(taskInfo);
  }

  /**
   * Returns the overall current task state, by finding the most preferred state
   * in the order: RUNNING, WAITING, OK.
   *
   * @see #findTopPriorityState
   */
  @VisibleForTesting
  static TaskState getAggregateState(List<ClusteredTaskState> clusteredTaskStates) {
    // Duplicates collapse in the set, since only presence matters for the priority lookup. If no
    // node reports RUNNING, WAITING or OK, the result is null.
    Set<TaskState> states = clusteredTaskStates.stream()
        .map(ClusteredTaskState::getState)
        .collect(Collectors.toSet());

    // For example, nodes reporting OK, WAITING and RUNNING aggregate to RUNNING.
    return findTopPriorityState(states, ImmutableList.of(
        RUNNING, WAITING, OK
    ));
  }

  /**
   * Returns the result of the last run, by choosing the most preferred from
   * each of the nodes in the order: FAILED, CANCELED, INTERRUPTED, OK.
   *
   * @see #findTopPriorityState
   */
  @VisibleForTesting
  static TaskState getAggregateEndState(List<ClusteredTaskState> clusteredTaskStates) {
    // Nodes that never ran contribute a null, which no priority entry matches. If every node is
    // null, the result is null.
    Set<TaskState> states = clusteredTaskStates.stream()
        .map(ClusteredTaskState::getLastEndState)
        .collect(Collectors.toSet());

    // For example, OK on two nodes and FAILED on one aggregates to FAILED.
    return findTopPriorityState(states, ImmutableList.of(
        FAILED, CANCELED, INTERRUPTED, OK
    ));
  }

  /**
   * Returns the time of the most recent run for the task by scanning all nodes.
   */
  @VisibleForTesting
  static Date getAggregateLastRun(List<ClusteredTaskState> clusteredTaskStates) {
    // Null states and null start times are skipped. An empty or all-null list yields null.
    return clusteredTaskStates.stream()
        .filter(Objects::nonNull)
        .map(ClusteredTaskState::getLastRunStarted)
        .filter(Objects::nonNull)
        .max(Date::compareTo)
        .orElse(null);
  }

  /**
   * Returns the longest last-run duration for the task by scanning all nodes.
   */
  @VisibleForTesting
  static Long getAggregateRunDuration(List<ClusteredTaskState> clusteredTaskStates) {
    // This is the longest duration, which need not belong to the run picked as the latest. For
    // example, durations 1200, null and 800 give 1200.
    return clusteredTaskStates.stream()
        .filter(Objects::nonNull)
        .map(ClusteredTaskState::getLastRunDuration)
        .filter(Objects::nonNull)
        .max(Long::compare)
        .orElse(null);
  }

  /**
   * Returns the first preferred state which is found in the given states.
   */
  private static <E> E findTopPriorityState(Set<E> states, List<E> priorities) {
    // The order of the priorities list decides the winner, not the order of the states.
    for (E state : priorities) {
      if (states.contains(state)) {
        return state;
      }
    }
    // Null when none of the preferred states is present.
    return null;
  }
}
