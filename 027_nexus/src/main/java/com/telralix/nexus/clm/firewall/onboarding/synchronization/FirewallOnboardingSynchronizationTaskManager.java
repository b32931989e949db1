/*
 * Creates and removes the scheduled firewall onboarding synchronization task. scheduleTask adds a
 * cron-scheduled task of TYPE_ID only when none of that type is listed and the onboarding manager
 * reports that onboarding is ready. removeScheduledTask finds one matching task and removes it.
 * Tasks are recognised only by their configuration type id, not by name, so a renamed task is
 * still found.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.firewall.onboarding.FirewallOnboardingManager;

import java.util.Date;
import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Cron;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.clm.firewall.onboarding.synchronization.FirewallOnboardingSynchronizationTaskDescriptor.TYPE_ID;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ManagedLifecycle(phase = TASKS)
@ConditionalOnProperty(name = "nexus.firewall.onboarding.enabled", havingValue = "true", matchIfMissing = true)
public class FirewallOnboardingSynchronizationTaskManager
    extends ComponentSupport
{
  static final String TASK_NAME = "Firewall onboarding synchronization task";

  private final String cronSchedule;

  private final TaskScheduler taskScheduler;

  private final FirewallOnboardingManager firewallOnboardingManager;

  @Autowired
  public FirewallOnboardingSynchronizationTaskManager(final TaskScheduler taskScheduler,
                                               @Value("${nexus.firewall.onboarding.polling.cron_schedule:*/10 * * * * ?}") final String cronSchedule,
                                               final FirewallOnboardingManager firewallOnboardingManager
  ) {
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
    this.cronSchedule = Preconditions.checkNotNull(cronSchedule);
    this.firewallOnboardingManager = Preconditions.checkNotNull(firewallOnboardingManager);
  }

  public void scheduleTask() {
    // The existence check keeps repeated capability activations or updates from adding duplicate
    // tasks. Nothing is scheduled while onboarding is not ready, and a later activation or update
    // retries.
    if (!doesTaskExist() && firewallOnboardingManager.isOnboardingReadyToWork()) {
      final TaskConfiguration taskConfig = taskScheduler.createTaskConfigurationInstance(TYPE_ID);
      taskConfig.setName(FirewallOnboardingSynchronizationTaskManager.TASK_NAME);
      taskConfig.setLogTaskState(false);
      // The schedule starts from the current time, so the first run is the first cron match after
      // scheduling.
      final Cron cron = taskScheduler.getScheduleFactory().cron(new Date(), cronSchedule);
      taskScheduler.scheduleTask(taskConfig, cron);
      log.debug("Firewall Onboarding Synchronization Task scheduled");
    }
  }

  public void removeScheduledTask() {
    final Optional<TaskInfo> task = taskScheduler.listsTasks().stream()
        .filter(this::isFirewallOnboardingSynchronizationTask).findAny();
    task.ifPresent(TaskInfo::remove);
  }

  private boolean doesTaskExist() {
    return taskScheduler.listsTasks().stream().anyMatch(this::isFirewallOnboardingSynchronizationTask);
  }

  private boolean isFirewallOnboardingSynchronizationTask(final TaskInfo taskInfo) {
    return TYPE_ID.equals(taskInfo.getConfiguration().getTypeId());
  }
}
