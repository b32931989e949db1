/*
 * Keeps at most one scheduled firewall audit task per repository and timestamp on top of the task
 * scheduler. Audit tasks are found by listing all scheduled tasks and filtering on the
 * firewall.audit type id and the repositoryName setting, so the type id used when scheduling must
 * match that filter. startAudit replaces tasks for other timestamps with one for the requested
 * timestamp, stopAudit drops them all, and isAuditRunning reports whether any exists.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud=true, community=true, pro=true)
public class FirewallTaskManager
    extends ComponentSupport
{
  private static final String AUDIT_TIMESTAMP_KEY = "auditTimestamp";

  private final TaskScheduler taskScheduler;

  @SuppressWarnings("unchecked")
  @Autowired
  public FirewallTaskManager(final TaskScheduler taskScheduler) {
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
  }

  public void startAudit(final String repositoryName, final String timestamp) {
    // Example: tasks exist for timestamps A and B, and the call passes B. A lands under FALSE and
    // is removed, B lands under TRUE, so nothing new is scheduled.
    Map<Boolean, List<TaskInfo>> partitions = partitionByTimestamp(getAuditTasks(repositoryName), timestamp);

    List<TaskInfo> obsoleteTasks = partitions.get(Boolean.FALSE);
    if (obsoleteTasks != null) {
      obsoleteTasks.forEach(this::removeTask);
    }

    List<TaskInfo> existingTasks = partitions.get(Boolean.TRUE);
    if (existingTasks == null || existingTasks.isEmpty()) {
      scheduleTask(repositoryName, timestamp);
      // Lists the tasks again after scheduling; if another call also scheduled a task for the same
      // timestamp, all but the lowest id are removed.
      removeDuplicates(repositoryName, timestamp);
    }
    else {
      TaskInfo taskInfo = existingTasks.get(0);
      log.debug("Already scheduled task '{}' ({})", taskInfo.getName(), taskInfo.getId());
    }
  }

  /**
   * Keeps the audit task with the lowest id for the given timestamp and removes the others.
   */
  private void removeDuplicates(final String repositoryName, final String timestamp) {
    List<TaskInfo> existingTasks = partitionByTimestamp(getAuditTasks(repositoryName), timestamp).get(Boolean.TRUE);
    existingTasks.stream().sorted(Comparator.comparing(TaskInfo::getId)).skip(1).forEach(this::removeTask);
  }

  private Map<Boolean, List<TaskInfo>> partitionByTimestamp(final Stream<TaskInfo> taskInfos, final String timestamp) {
    // partitioningBy always yields both TRUE and FALSE keys. Tasks without an auditTimestamp
    // setting fall under FALSE, and a null timestamp argument throws a NullPointerException once
    // any task is compared.
    return taskInfos.collect(Collectors.partitioningBy(taskInfo -> {
      TaskConfiguration config = taskInfo.getConfiguration();
      return timestamp.equals(config.getString(AUDIT_TIMESTAMP_KEY));
    }));
  }

  public void stopAudit(final String repositoryName) {
    getAuditTasks(repositoryName).forEach(this::removeTask);
  }

  public boolean isAuditRunning(final String repositoryName) {
    // True as soon as any audit task for the repository is scheduled, whether or not it is
    // executing at that moment.
    return getAuditTasks(repositoryName).findAny().isPresent();
  }

  private void scheduleTask(final String repositoryName, final String timestamp) {
    TaskConfiguration configuration = taskScheduler.createTaskConfigurationInstance("firewall.audit");
    configuration.setString("repositoryName", repositoryName);
    configuration.setString(AUDIT_TIMESTAMP_KEY, timestamp);
    configuration.setName("Repository Audit: " + repositoryName);

    Schedule schedule = taskScheduler.getScheduleFactory()
        .cron(new Date(System.currentTimeMillis() + 5), "*/5 * * ? * *");

    TaskInfo taskInfo = taskScheduler.scheduleTask(configuration, schedule);
    log.debug("Scheduled task '{}' ({})", taskInfo.getName(), taskInfo.getId());
  }

  private void removeTask(final TaskInfo taskInfo) {
    boolean removed = taskInfo.remove();
    log.debug("Removed task '{}' ({}): {}", taskInfo.getName(), taskInfo.getId(), removed);
  }

  private Stream<TaskInfo> getAuditTasks(final String repositoryName) {
    return taskScheduler.listsTasks().stream()
        .filter(taskInfo -> isAuditTaskForRepository(taskInfo, repositoryName));
  }

  private boolean isAuditTaskForRepository(final TaskInfo taskInfo, final String repositoryName) {
    final TaskConfiguration taskConfig = taskInfo.getConfiguration();
    if ("firewall.audit".equals(taskConfig.getTypeId())
        && Objects.equals(repositoryName, taskConfig.getString("repositoryName"))) {
      return true;
    }

    return false;
  }
}
