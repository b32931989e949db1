/*
 * Relays task starts and cancellations between cluster nodes through a Hazelcast topic. A local
 * start or cancel event is published as an "action:taskId" string, but only for tasks whose
 * configuration sets multinode to true. Each other node looks the task up in its own scheduler and
 * either runs it now or cancels its running future. Runs started this way carry this class name as
 * their trigger source, so their own start events are not published again.
 */
package com.telralix.nexus.hazelcast.internal.scheduling;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.telralix.nexus.hazelcast.internal.HazelcastDistributorSupport;

import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.events.TaskEventCanceled;
import org.sonatype.nexus.scheduling.events.TaskEventStarted;
import org.sonatype.nexus.scheduling.spi.SchedulerSPI;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;

/**
 * Hazelcast servicing of distributing task (STARTED/CANCELED) events across cluster.
 */
@Named
@Singleton
@ManagedLifecycle(phase = TASKS)
public class HazelcastTaskDistributor
    extends HazelcastDistributorSupport
    implements EventAware, EventAware.Asynchronous, MessageListener<String>
{
  /**
   * Tags runs that were started by a remote request, so sendMessage can tell them apart from local
   * starts.
   */
  private static final String TRIGGER_SOURCE = HazelcastTaskDistributor.class.getName();

  private final SchedulerSPI schedulerSPI;

  private final Provider<HazelcastInstance> hazelcastProvider;

  private ITopic<String> topic;

  private String messageListenerId;

  @Inject
  public HazelcastTaskDistributor(final SchedulerSPI schedulerSPI,
                                  final Provider<HazelcastInstance> hazelcastProvider,
                                  final NodeAccess nodeAccess)
  {
    super(nodeAccess);
    this.schedulerSPI = checkNotNull(schedulerSPI);
    this.hazelcastProvider = checkNotNull(hazelcastProvider);
  }

  @Override
  protected void doStartCluster() throws Exception {
    // Every node subscribes to the same topic, so a message reaches all members, including the
    // sender.
    topic = hazelcastProvider.get().getTopic("nexus:task");
    messageListenerId = topic.addMessageListener(this);
  }

  @Override
  protected void doStopCluster() throws Exception {
    topic.removeMessageListener(messageListenerId);
  }

  private enum TaskAction
  {
    START, CANCEL
  }

  //
  // Sending
  //

  @Subscribe
  @AllowConcurrentEvents
  public void on(final TaskEventStarted event) {
    if (isClustered()) {
      sendMessage(TaskAction.START, event.getTaskInfo());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final TaskEventCanceled event) {
    if (isClustered()) {
      sendMessage(TaskAction.CANCEL, event.getTaskInfo());
    }
  }

  /**
   * Publishes the given task-action message to the cluster.
   */
  private void sendMessage(final TaskAction action, final TaskInfo taskInfo) {
    // prevent endless loop; ignore remotely triggered events
    if (TaskAction.START == action && TRIGGER_SOURCE.equals(taskInfo.getTriggerSource())) {
      // Without this check, a remote START would run the task here, raise a new start event and
      // republish it, so the request would bounce between nodes.
      return;
    }

    // ignore event, if task has not opted-in for multinode support
    if (taskInfo.getConfiguration().getBoolean("multinode", false)) {
      log.debug("Distributing request to {} task {} across the cluster", action, taskInfo.getId());
      // Example: starting a multinode task with id abc publishes "START:abc".
      topic.publish(action + ":" + taskInfo.getId());
    }
  }

  //
  // Receiving
  //

  @Override
  public void onMessage(final Message<String> message) { // NOSONAR
    // ignore local messages
    Member sender = message.getPublishingMember();
    // The sender receives its own publications too. Skipping them keeps a node from acting twice
    // on its own task.
    if (sender.localMember()) {
      return;
    }

    // process remote task-action events
    String request = message.getMessageObject();
    int separator = request.indexOf(':');
    // The text is split at the first colon, so a task id that itself contains colons is kept
    // whole.
    TaskAction action = TaskAction.valueOf(request.substring(0, separator));
    String taskId = request.substring(separator + 1);

    log.debug("Receiving request to {} task {} from remote node {}", action, taskId, sender);

    // ignore request, if task doesn't exist
    TaskInfo taskInfo = schedulerSPI.getTaskById(taskId);
    if (taskInfo == null) {
      log.debug("Ignoring missing task {}", taskId);
      return;
    }

    // process the action
    try {
      switch (action) {
        case START:
          // Passing TRIGGER_SOURCE marks the resulting start event, so sendMessage will not
          // publish it again.
          taskInfo.runNow(TRIGGER_SOURCE);
          break;
        case CANCEL: {
          Future<?> taskFuture = taskInfo.getCurrentState().getFuture();
          if (taskFuture != null && !taskFuture.isCancelled()) {
            // cancel(false) does not interrupt a thread that is already running. The call is
            // skipped when there is no future or it is already cancelled.
            taskFuture.cancel(false);
          }
        }
      }
    }
    catch (Exception e) { // NOSONAR
      // Failures are only logged, so an exception does not leave the message listener.
      log.warn("Failed to {} task {} as requested by remote node {}", action, taskId, sender, e);
    }
  }
}
