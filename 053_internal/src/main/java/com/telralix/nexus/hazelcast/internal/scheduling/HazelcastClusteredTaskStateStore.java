/*
 * Keeps each task's per-node state in Hazelcast. Every cluster member has its own distributed map,
 * named after its node id, from task id to HazelcastClusteredTaskState. These maps are registered
 * for the members known at cluster start, then added or destroyed as node events arrive. A node
 * writes only to its own map. Removal deletes the task from every map, and a query reads all maps
 * into one ClusteredTaskState per node. When not clustered, the three operations do nothing and
 * the query returns null.
 */
package com.telralix.nexus.hazelcast.internal.scheduling;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.telralix.nexus.hazelcast.internal.HazelcastDistributorSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.node.NodeAddedEvent;
import org.sonatype.nexus.common.node.NodeRemovedEvent;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.scheduling.TaskInfo;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;
import static org.sonatype.nexus.scheduling.TaskState.WAITING;

/**
 * Hazelcast {@link ClusteredTaskStateStore} implementation; providing access to Hazelcast-backed clustered state
 * about tasks.  This is backed by a map per node, which contains the task representation for that node.
 */
@Named("hazelcast")
@Singleton
@Priority(Integer.MAX_VALUE)
@ManagedLifecycle(phase = SERVICES)
public class HazelcastClusteredTaskStateStore
    extends HazelcastDistributorSupport
    implements ClusteredTaskStateStore, EventAware
{
  private final Provider<HazelcastInstance> hazelcastProvider;

  /**
   * Maps a node id to that node's task-state map. It is concurrent because node events are
   * delivered concurrently and can overlap with reads.
   */
  private final ConcurrentMap<String, IMap<String, HazelcastClusteredTaskState>> taskStatesByNodeId = new ConcurrentHashMap<>();

  @Inject
  public HazelcastClusteredTaskStateStore(final Provider<HazelcastInstance> hazelcastProvider,
                                          final NodeAccess nodeAccess)
  {
    super(nodeAccess);
    this.hazelcastProvider = checkNotNull(hazelcastProvider);
  }

  @Override
  protected void doStartCluster() throws Exception {
    HazelcastInstance hazelcast = hazelcastProvider.get();

    for (String nodeId : getNodeAccess().getMemberIds()) {
      // Seeds the registry with the members known at start. Members that join later are added by
      // the NodeAddedEvent handler.
      taskStatesByNodeId.put(nodeId, hazelcast.getMap(getMapName(nodeId)));
    }
  }

  @Override
  protected void doStopCluster() throws Exception {
    // don't attempt to clear the maps when shutting down.
  }

  /**
   * Returns the name of the map used to store the task state for the given node.
   */
  private static String getMapName(final String nodeId) {
    // Every member builds the same name from a given node id, so all members resolve the same
    // distributed map for that node.
    return "nexus:task-state-store:" + nodeId;
  }

  @Guarded(by = "STARTED")
  @Subscribe
  @AllowConcurrentEvents
  public void on(final NodeAddedEvent event) {
    String nodeId = event.getNodeId();
    log.debug("Registering task states for node {}", nodeId);

    // put replaces any map already registered under this node id rather than adding a second one.
    taskStatesByNodeId.put(nodeId, hazelcastProvider.get().getMap(getMapName(nodeId)));
  }

  @Guarded(by = "STARTED")
  @Subscribe
  @AllowConcurrentEvents
  public void on(final NodeRemovedEvent event) {
    String nodeId = event.getNodeId();
    log.debug("Unregistering task states for node {}", nodeId);

    IMap<?, ?> taskStates = taskStatesByNodeId.remove(nodeId);
    if (taskStates != null) {
      // Destroying the departed node's map drops its task states, so that node no longer appears
      // in query results.
      taskStates.destroy();
    }
  }

  @Override
  @Guarded(by = "STARTED")
  public void setLocalState(final TaskInfo taskInfo) {
    checkNotNull(taskInfo);

    if (!isClustered()) {
      return;
    }

    log.debug("Updating local task state for task {} ({}): {}-{}",
        taskInfo.getId(),
        taskInfo.getName(),
        taskInfo.getCurrentState().getState(),
        taskInfo.getCurrentState().getRunState());

    String localNodeId = getNodeAccess().getId();
    IMap<String, HazelcastClusteredTaskState> taskStates = taskStatesByNodeId.get(localNodeId);
    // Throws IllegalStateException if no map was registered for the local node id.
    checkState(taskStates != null, "no task states for local node");

    // set overwrites the previous entry for this task id. Other nodes' maps are left untouched.
    taskStates.set(taskInfo.getId(), new HazelcastClusteredTaskState(taskInfo));
  }

  @Override
  @Guarded(by = "STARTED")
  public void removeClusteredState(final String id) {
    checkNotNull(id);

    if (!isClustered()) {
      return;
    }

    log.debug("Removing clustered task state for task {}", id);

    for (IMap<String, HazelcastClusteredTaskState> taskStates : taskStatesByNodeId.values()) {
      // The delete is applied to every registered node's map, so the task vanishes from each
      // node's view.
      taskStates.delete(id);
    }
  }

  @Override
  @Guarded(by = "STARTED")
  public List<ClusteredTaskState> getClusteredState(final String id) {
    checkNotNull(id);

    if (!isClustered()) {
      return null;
    }

    List<ClusteredTaskState> clusteredTaskStates = new ArrayList<>(taskStatesByNodeId.size());

    // return only a snapshot, do not expose the map directly... aggregate in same order as retrieved
    for (Map.Entry<String, IMap<String, HazelcastClusteredTaskState>> entry : taskStatesByNodeId.entrySet()) {
      String nodeId = entry.getKey();
      HazelcastClusteredTaskState taskState = entry.getValue().get(id);
      if (taskState != null) {
        clusteredTaskStates.add(new ClusteredTaskState(
            nodeId,
            taskState.getState(),
            taskState.getRunState(),
            taskState.getLastEndState(),
            taskState.getLastRunStarted(),
            taskState.getLastRunDuration()));
      }
      else {
        // A node with no entry is reported as WAITING with no run data, so the result always has
        // exactly one element per registered node. Example: with three nodes where only one has
        // run the task, the list holds that node's stored state plus two WAITING entries.
        clusteredTaskStates.add(new ClusteredTaskState(
            nodeId,
            WAITING,
            null,
            null,
            null,
            null));
      }
    }

    return clusteredTaskStates;
  }
}
