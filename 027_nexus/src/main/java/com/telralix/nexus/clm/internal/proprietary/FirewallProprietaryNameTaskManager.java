package com.telralix.nexus.clm.internal.proprietary;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.internal.capability.ClmCapability;

import java.util.Date;
import java.util.Map;

import org.sonatype.nexus.capability.CapabilityEvent;
import org.sonatype.nexus.capability.CapabilityEvent.AfterActivated;
import org.sonatype.nexus.capability.CapabilityEvent.BeforePassivated;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryCreatedEvent;
import org.sonatype.nexus.repository.manager.RepositoryDeletedEvent;
import org.sonatype.nexus.repository.manager.RepositoryUpdatedEvent;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.clm.internal.proprietary.FirewallProprietaryNameTask.TYPE_ID;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;
import static org.sonatype.nexus.common.event.EventHelper.isReplicating;

/**
 * Responsible for handling the scheduling of FirewallProprietaryNameTasks
 */
@Component
@ManagedLifecycle(phase = TASKS)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallProprietaryNameTaskManager
    extends StateGuardLifecycleSupport
    implements EventAware, EventAware.Asynchronous
{
  private static final String PROPERTY_PREFIX = "nexus.firewallProprietaryNameSync.";

  private final boolean enabled;

  private final String cronSchedule;

  private final TaskScheduler taskScheduler;

  private final ClmConnector clmConnector;

  @Autowired
  public FirewallProprietaryNameTaskManager(
      @Value("${nexus.firewall.proprietary.names.enabled:true}") final boolean enabled,
      @Value("${nexus.firewall.proprietary.names.frequency:2}") final int hourFrequency,
      TaskScheduler taskScheduler,
      ClmConnector clmConnector)
  {
    this.taskScheduler = checkNotNull(taskScheduler);
    this.clmConnector = checkNotNull(clmConnector);
    this.cronSchedule = SystemPropertiesHelper.getString(PROPERTY_PREFIX + "cronSchedule", "0 0 */" + hourFrequency + " ? * *");
    this.enabled = enabled;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryCreatedEvent event) {
    if (enabled && isStarted()) {
      maybeScheduleTask(event.getRepository());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryUpdatedEvent event) {
    // Only a repository that was not flagged before the update reaches maybeScheduleTask. A
    // repository flagged before the update is left as it is here.
    boolean previouslyFlagged = isProprietaryFlagged(event.getOldConfiguration());

    if (enabled && isStarted() && !previouslyFlagged) {
      maybeScheduleTask(event.getRepository());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryDeletedEvent event) {
    // Runs whatever the enabled and started state, so a deleted repository's task is always looked
    // up and removed.
    removeTask(event.getRepository().getName());
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final BeforePassivated event) {
    // Passivating the CLM capability removes every task of this type, including the global "*"
    // task.
    if (isStarted() && isClmCapability(event)) {
      removeTasks();
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final AfterActivated event) {
    // Skipped while replicating, so activation during replication neither clears nor recreates
    // tasks.
    if (isReplicating()) {
      log.debug("Replicating in progress, skip event: {}", event);
      return;
    }

    if (enabled && isStarted() && isClmCapability(event)) {
      // Clears all existing tasks first, so after activation only the global task remains.
      removeTasks();
      scheduleTask("*"); //wildcard represents the global task for the fallback cron
    }
  }

  /**
   * Removes any existing tasks and schedules the global task if the feature
   * is enabled and CLM is configured and enabled.
   */
  @Override
  protected void doStart() throws Exception {
    // Runs even when the feature is disabled, so tasks left from an earlier start are dropped.
    removeTasks();

    // only schedule the task if the feature is enabled and CLM is configured and enabled
    if (enabled && isClmEnabled()) {
      scheduleTask("*"); //wildcard represents the global task for the fallback cron
    }
  }

  /**
   * Remove all proprietary name sync tasks
   */
  private void removeTasks() {
    log.debug("Removing tasks");
    TaskInfo task = null;
    // Each remove must make the task no longer findable, or this loop never ends.
    while ((task = taskScheduler.getTaskByTypeId(TYPE_ID)) != null) {
      task.remove();
    }
  }

  private void removeTask(String repositoryName) {
    // Matches only on the repositoryName setting, so "*" finds the global task.
    TaskInfo task = taskScheduler.getTaskByTypeId(TYPE_ID, settings(repositoryName));
    if (task != null) {
      log.debug("Removing task for repository {}", repositoryName);
      task.remove();
    }
  }

  /**
   * Determines if a task should be scheduled based on the proprietary configuration
   * on the repository and creates one if it should
   */
  private void maybeScheduleTask(Repository repository) {
    if (!isClmEnabled()) {
      log.debug("CLM not enabled, not creating task for {}", repository.getName());
      return;
    }

    if (isProprietaryFlagged(repository)) {
      scheduleTask(repository.getName());
    }
    else {
      removeTask(repository.getName());
    }
  }

  /**
   * Schedules the proprietary names sync task, this should occur only one time
   * per name specified
   *
   * If the name is "*", a single task is created and scheduled this should only happen on startup and after activation
   * for the fallback task.
   *
   * When a repository configuration is changed, a new task will be immediately run, but we should ensure a single task
   * does not already exist
   */
  private void scheduleTask(String repositoryName) {
    Map<String, String> settings = settings(repositoryName);

    // At most one task per repository name. A repeated call for the same name does nothing.
    if (taskScheduler.getTaskByTypeId(TYPE_ID, settings) == null) {
      TaskConfiguration taskConfiguration = taskScheduler.createTaskConfigurationInstance(TYPE_ID);
      taskConfiguration.setName("Synchronize Proprietary Names to IQ Server for repository " + repositoryName);
      taskConfiguration.setString("repositoryName", repositoryName);

      // Global fallback
      if ("*".equals(repositoryName)) {
        // The cron schedule starts from the current time.
        Schedule schedule = taskScheduler.getScheduleFactory().cron(new Date(), cronSchedule);

        log.info("Scheduling synchronization of names for {}", repositoryName);

        taskScheduler.scheduleTask(taskConfiguration, schedule);
        // Also runs the global task right away instead of waiting for the first cron time.
        taskScheduler.findAndSubmit(TYPE_ID, settings);
      }
      // Single repository
      else {
        // Runs once with no schedule. Later runs come from the global "*" task.
        taskScheduler.submit(taskConfiguration);
      }
    }
  }

  @VisibleForTesting
  boolean isClmEnabled() {
    // CLM counts as enabled only when it is both enabled and configured.
    if (clmConnector.isEnabled() && clmConnector.isConfigured()) {
      return true;
    }

    return false;
  }

  /**
   * Checks whether the repository proprietary configuration
   * should contribute proprietary components to IQ
   *
   * @return true if proprietary is checked for repository
   */
  public static boolean isProprietaryFlagged(Repository repository) {
    // Only hosted repositories can be flagged. Proxy and group repositories always give false.
    if (!(repository.getType() instanceof HostedType)) {
      return false;
    }

    Configuration configuration = repository.getConfiguration();
    return isProprietaryFlagged(configuration);
  }

  public static boolean isProprietaryFlagged(Configuration repositoryConfiguration) {
    // A missing attribute gives null, which gives false. From a string, only "true" in any letter
    // case counts as flagged.
    Object proprietary = repositoryConfiguration.attributes("component").get("proprietaryComponents");
    if (proprietary instanceof Boolean) {
      return (Boolean) proprietary;
    }
    //sometimes it is a string from the UI
    else if (proprietary instanceof String) {
      return Boolean.valueOf((String) proprietary); //parse
    }

    return false;
  }

  /**
   * @return true if the capability reference is {@link ClmCapability}
   */
  private static boolean isClmCapability(final CapabilityEvent event) {
    return event.getReference().capability() instanceof ClmCapability;
  }

  /**
   * The key must equal the descriptor's field id "repositoryName", or lookups will not match tasks
   * created from the UI.
   */
  private static Map<String, String> settings(String repositoryName) {
    return ImmutableMap.of("repositoryName", repositoryName);
  }
}
