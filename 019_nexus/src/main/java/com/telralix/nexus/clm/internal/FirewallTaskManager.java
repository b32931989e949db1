/*
 * Starts, finds and cancels RepositoryAuditTask runs through the Nexus scheduler, keyed by
 * repository id. startAudit submits a new task that carries the repository id and an audit
 * timestamp. shutdown and isAuditRunning both scan every task the scheduler lists and use the same
 * test on task type and repository id.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.nexus.scheduling.NexusTask;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Thread safe
 */
@Named
@Singleton
public class FirewallTaskManager extends ComponentSupport {
  private final NexusScheduler nexusScheduler;

  @Inject
  public FirewallTaskManager(final NexusScheduler nexusScheduler) {
    this.nexusScheduler = Preconditions.checkNotNull(nexusScheduler);
  }

  public void startAudit(final String repositoryId, final String timestamp) {
    NexusTask<?> nexusTask = nexusScheduler.createTaskInstance(RepositoryAuditTask.class);

    nexusTask.addParameter("repoId", repositoryId);

    // This parameter key is the same attribute name that EvaluationSender writes onto items after
    // an evaluation.
    nexusTask.addParameter("auditTask.auditTimestamp", timestamp);

    nexusScheduler.submit("Repository Audit", nexusTask);
  }

  public void shutdown(final String repositoryId) {
    // Every matching task for the repository is cancelled, not only the first, and cancel(true)
    // asks for a running task to be interrupted.
    for (List<ScheduledTask<?>> taskList : nexusScheduler.getAllTasks().values())
    {
      for (ScheduledTask<?> task : taskList) {
        if (isAuditTaskForRepository(task, repositoryId)) {
          log.trace("Canceling Task name {} id {}", task.getName(), task.getId());
          task.cancel(true);
        }
      }
    }
  }

  /**
   * Returns true as soon as any task of that type and repository is listed. It does not inspect
   * the task's state, so a task that is listed but not executing still counts.
   */
  public boolean isAuditRunning(final String repositoryId) {
    Map<String, List<ScheduledTask<?>>> taskMap = nexusScheduler.getAllTasks();

    for (List<ScheduledTask<?>> taskList : taskMap.values())
    {
      for (final ScheduledTask<?> task : taskList)
      {
        if (isAuditTaskForRepository(task, repositoryId)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isAuditTaskForRepository(final ScheduledTask<?> task, final String repositoryId) {
    // The type string is checked first so that the cast below runs only on audit tasks.
    if ("RepositoryAuditTask".equals(task.getType())) {
      RepositoryAuditTask nexusTask = (RepositoryAuditTask) task.getSchedulerTask();

      if (nexusTask.getRepositoryId().equals(repositoryId)) {
        return true;
      }
    }
    return false;
  }
}
