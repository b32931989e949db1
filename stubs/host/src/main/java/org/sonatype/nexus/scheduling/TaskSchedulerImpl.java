/*
 * Stand-in for the host's task scheduler implementation: the task scheduler as a base a deployment may extend
 * (for example to show the task states the nodes of a cluster share).
 */
package org.sonatype.nexus.scheduling;

import jakarta.inject.Provider;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.scheduling.spi.SchedulerSPI;

public class TaskSchedulerImpl
    extends TaskScheduler
{
  protected final EventManager eventManager;

  protected final boolean changeRepoBlobstoreTaskEnabled;

  public TaskSchedulerImpl(
      final EventManager eventManager,
      final TaskFactory taskFactory,
      final Provider<SchedulerSPI> scheduler,
      final boolean changeRepoBlobstoreTaskEnabled)
  {
    super(taskFactory);
    this.eventManager = eventManager;
    this.changeRepoBlobstoreTaskEnabled = changeRepoBlobstoreTaskEnabled;
  }
}
