package com.telralix.nexus.migrationagent.repository;

import com.telralix.nexus.migrationagent.MigrationAgentService;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.nexus.util.SystemPropertiesHelper;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.TaskState;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Scan and record all components from a repository.
 *
 */
@Named("RepositoryMigrationTask")
public class RepositoryMigrationTask
    extends AbstractNexusTask<Void>
{
  private static final Messages messages = I18N.create(Messages.class);

  /**
   * Holds the repository id. The same id is passed to removeTask() when the scan finishes.
   */
  public static final String P_REPOSITORY_ID = "repositoryId";

  private final MigrationTaskService taskService;

  private final MigrationAgentService migrationAgent;

  private final RepositoryMigrationManager migrationManager;

  @Inject
  public RepositoryMigrationTask(final MigrationTaskService taskService,
                                 final MigrationAgentService migrationAgent,
                                 final RepositoryMigrationManager migrationManager)
  {
    this.taskService = checkNotNull(taskService);
    this.migrationAgent = checkNotNull(migrationAgent);
    this.migrationManager = checkNotNull(migrationManager);
  }

  @Override
  protected String getAction() {
    return getClass().getSimpleName();
  }

  @Override
  protected String getMessage() {
    return messages.message(getParameter(P_REPOSITORY_ID));
  }

  @Override
  protected Void doRun() throws Exception {
    // Fails the run immediately while the agent is disabled.
    checkState(migrationAgent.isEnabled(), "Upgrade-agent is not enabled");

    String repositoryId = getParameter(P_REPOSITORY_ID);

    // cycle this here to sanity check if worth starting this task
    RepositoryMigrator migrator = migrationManager.findMigrator(repositoryId);
    checkState(migrator != null, "Missing upgrader for repository: %s", repositoryId);
    // Refuses a second scan of a repository whose migrator is still scanning.
    checkState(!migrator.isScanning(), "Scan is already running for repository: %s", repositoryId);

    // run scan; once complete remove task
    migrator.scan();
    // Reached only if scan() returns normally; a throwing scan leaves the task in place.
    taskService.removeTask(getParameter(P_REPOSITORY_ID));

    return null;
  }

  /**
   * Only allow 1 repository migration task to execute at a time by default. This is configurable via a
   * system property.
   *
   * @param activeTasks currently active tasks, keyed by task type
   * @return true if it is OK to spawn additional repository migration tasks
   */
  public boolean allowConcurrentExecution(final Map<String, List<ScheduledTask<?>>> activeTasks) {
    // Property key is this class name plus ".concurrency", default 1. Only RUNNING tasks count.
    // With the value 2 and two running, this returns false.
    final int maxConcurrency = SystemPropertiesHelper.getInteger(getClass().getName() + ".concurrency", 1);
    // No active tasks of this type at all means another may start.
    if (!activeTasks.containsKey(RepositoryMigrationTaskDescriptor.ID)) {
      return true;
    }
    int activeRunningTasks = 0;
    for (ScheduledTask<?> scheduledTask : activeTasks.get(RepositoryMigrationTaskDescriptor.ID)) {
      if (TaskState.RUNNING.equals(scheduledTask.getTaskState())) {
        activeRunningTasks++;
      }
    }
    if (activeRunningTasks < maxConcurrency) {
      return true;
    }
    return false;
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Upgrading repository: %s")
    String message(String repositoryId);
  }
}
