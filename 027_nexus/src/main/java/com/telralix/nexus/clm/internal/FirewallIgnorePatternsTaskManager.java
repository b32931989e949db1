/*
 * Keeps a single periodic ignore-patterns task in the scheduler and triggers one early run.
 * startPeriodically schedules a six-hourly cron task when none of this type exists, trims extras,
 * and submits an immediate run the first time it is called on this singleton. stop removes every
 * task of the type. All these paths find tasks by filtering the scheduler's task list on the
 * descriptor's type id.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Date;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Comparator.comparing;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallIgnorePatternsTaskManager
    extends ComponentSupport
{
  private static final String TASK_CONFIGURATION_NAME = "Firewall Ignore Patterns";

  private final TaskScheduler taskScheduler;

  /**
   * Guards only the immediate run; after stop, a later startPeriodically schedules again but does
   * not fire again.
   */
  private boolean firedOnStartup = false;

  @Autowired
  public FirewallIgnorePatternsTaskManager(final TaskScheduler taskScheduler) {
    this.taskScheduler = checkNotNull(taskScheduler);
  }

  public void startPeriodically() {
    if (!isScheduled()) {
      // Cron fields are seconds, minutes, hours, day of month, month, day of week, so it fires at
      // minute 0 of hours 0, 6, 12 and 18.
      String cron = "0 0 */6 ? * *"; // every 6 hours
      log.debug("Starting periodic update of {} for {}", TASK_CONFIGURATION_NAME, cron);
      taskScheduler.scheduleTask(
          getConfiguration(),
          taskScheduler.getScheduleFactory()
              .cron(new Date(), cron));
    }

    // Runs even right after scheduling, so duplicates from earlier starts are cut back to the
    // first task in id order.
    removeDuplicates();

    if (!firedOnStartup) {
      firedOnStartup = true;
      log.debug("Firing initial update of {}", TASK_CONFIGURATION_NAME);
      // findAndSubmit looks the task up by type id, so this relies on the task scheduled above
      // existing.
      taskScheduler.findAndSubmit(FirewallIgnorePatternsTaskDescriptor.TYPE_ID);
    }
  }

  private TaskConfiguration getConfiguration() {
    TaskConfiguration configuration = taskScheduler.createTaskConfigurationInstance(
        FirewallIgnorePatternsTaskDescriptor.TYPE_ID);
    configuration.setName(TASK_CONFIGURATION_NAME);
    return configuration;
  }

  private boolean isScheduled() {
    return getFirewallIgnorePatternsTasksStream().findAny().isPresent();
  }

  public void stop() {
    log.debug("Stopping periodic update of {}", TASK_CONFIGURATION_NAME);
    getFirewallIgnorePatternsTasksStream().forEach(taskInfo -> {
      log.debug("Removing {} update task with id {}", TASK_CONFIGURATION_NAME, taskInfo.getId());

      taskInfo.remove();
    });
  }

  void removeDuplicates() {
    // Sorting by id makes the surviving task deterministic; every task after the first is removed.
    getFirewallIgnorePatternsTasksStream()
        .sorted(comparing(TaskInfo::getId))
        .skip(1)
        .forEach(taskInfo -> {
          log.debug("Removing {} update task with id {}", TASK_CONFIGURATION_NAME, taskInfo.getId());

          taskInfo.remove();
        });
  }

  private Stream<TaskInfo> getFirewallIgnorePatternsTasksStream() {
    return taskScheduler.listsTasks()
        .stream()
        .filter(taskInfo -> FirewallIgnorePatternsTaskDescriptor.TYPE_ID.equals(taskInfo.getConfiguration().getTypeId()));
  }
}
