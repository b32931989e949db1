/*
 * Stand-in for the older host's scheduler: the task scheduler, which subclasses may extend to show
 * task states differently.
 */
package org.sonatype.nexus.scheduling;

import javax.inject.Provider;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.scheduling.spi.SchedulerSPI;

import static com.google.common.base.Preconditions.checkNotNull;

public class TaskSchedulerImpl
{
  private final EventManager eventManager;

  private final TaskFactory taskFactory;

  private final Provider<SchedulerSPI> scheduler;

  public TaskSchedulerImpl(final EventManager eventManager, final TaskFactory taskFactory,
                           final Provider<SchedulerSPI> scheduler)
  {
    this.eventManager = checkNotNull(eventManager);
    this.taskFactory = checkNotNull(taskFactory);
    this.scheduler = checkNotNull(scheduler);
  }

  public TaskInfo getTaskById(final String id) {
    return scheduler.get().getTaskById(id);
  }

  /**
   * The state of the task on this node.
   */
  public ExternalTaskState toExternalTaskState(final TaskInfo taskInfo) {
    return new ExternalTaskState(taskInfo);
  }
}
