/*
 * Keeps one hourly "healthcheck" scheduler task for each supported proxy repository. It creates,
 * reschedules and removes these tasks as repositories are created, loaded or deleted, and when the
 * feature is configured. A map from repository name to task id caches lookups; getTask,
 * scheduleTask and stopTask use it only while holding its lock, and an id the scheduler no longer
 * resolves is dropped on lookup. Repository events arrive through the constructor's event-manager
 * registration and pass through maybeScheduleTask, which filters candidates before scheduling and
 * marking the repository enabled. A pool built in doStart runs disable-scan calls off the caller's
 * thread.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.HdsService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;
import org.sonatype.nexus.repository.manager.RepositoryCreatedEvent;
import org.sonatype.nexus.repository.manager.RepositoryDeletedEvent;
import org.sonatype.nexus.repository.manager.RepositoryLoadedEvent;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.maven.MavenFacet;
import org.sonatype.nexus.repository.maven.VersionPolicy;
import org.sonatype.nexus.repository.types.ProxyType;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.thread.NexusExecutorService;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implements {@link HealthCheckTaskManager}.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class HealthCheckTaskManagerImpl extends StateGuardLifecycleSupport
    implements HealthCheckTaskManager
{
  private final TaskScheduler nexusScheduler;

  private final WebServerManager webServerManager;

  private final HdsService hdsService;

  private final ProxyType proxyType;

  private final Format maven2Format;

  private final RepositoryHealthCheckConfigurationService configService;

  private final RepositoryManager repositoryManager;

  /**
   * Cache from repository name to scheduler task id, read and written only under a lock on this
   * map; an entry can point to a removed task until getTaskInMem checks it against the scheduler.
   */
  private final Map<String, String> repositoryNameTaskIdMap = Maps.newHashMap();

  /**
   * Set only by configure; gates event-driven scheduling in handle.
   */
  private boolean configuredForNewRepositories = false;

  /**
   * Set only by configure; gates the sweep over all repositories in
   * maybeScheduleTaskForExistingRepositories.
   */
  private boolean configuredForExistingRepositories = false;

  /**
   * Thread count for executor, from the property (default 1); the constructor rejects values below
   * 1.
   */
  private final int maxConcurrentInsightRequests;

  /**
   * Created in doStart and set to null in doStop, so stopTask's submit depends on the started
   * guard.
   */
  private ExecutorService executor;

  @Autowired
  public HealthCheckTaskManagerImpl(
      final TaskScheduler nexusScheduler,
      final WebServerManager webServerManager,
      final HdsService hdsService,
      final EventManager eventManager,
      final RepositoryHealthCheckConfigurationService configService,
      final RepositoryManager repositoryManager,
      final ProxyType proxyType,
      final @Qualifier("maven2") Format maven2Format,
      final @Value("${nexus.healthcheck.maxConcurrentInsightRequests:1}") int maxConcurrentInsightRequests)
  {
    checkArgument(maxConcurrentInsightRequests > 0, "nexus.healthcheck.maxConcurrentInsightRequests must be greater than 0");
    this.nexusScheduler = checkNotNull(nexusScheduler);
    this.webServerManager = checkNotNull(webServerManager);
    this.hdsService = checkNotNull(hdsService);
    this.configService = checkNotNull(configService);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.proxyType = checkNotNull(proxyType);
    this.maven2Format = checkNotNull(maven2Format);
    this.maxConcurrentInsightRequests = maxConcurrentInsightRequests;
    // Done after every field is assigned, so the @Subscribe handlers below only ever see a fully
    // built instance.
    checkNotNull(eventManager).register(this);
  }

  @Override
  protected void doStart() throws Exception {
    // Wrapping with forCurrentSubject binds submitted work to the subject current at start.
    this.executor = NexusExecutorService.forCurrentSubject(Executors.newFixedThreadPool(this.maxConcurrentInsightRequests,
            new NexusThreadFactory("healthcheck-tasks", "healthcheck-tasks")));
    // configure may have run before start, when isStarted() was false and the sweep was skipped,
    // so the sweep is retried here.
    maybeScheduleTaskForExistingRepositories();
  }

  @Override
  protected void doStop() throws Exception {
    // Interrupts any running disable-scan call and discards queued ones.
    this.executor.shutdownNow();
    this.executor = null;
  }

  @Guarded(by = "STARTED")
  @Override
  public TaskInfo getTask(final String repositoryName) {
    // Lookup order is cached id first, then a linear scan of all healthcheck tasks comparing their
    // "repositoryName" string; a scan hit refills the cache, and null means no task exists.
    synchronized (repositoryNameTaskIdMap) {
      TaskInfo task = getTaskInMem(repositoryName);
      if (task != null) {
        return task;
      }

      List<TaskInfo> taskList = getTasks();
      for (TaskInfo taskItem : taskList) {
        if (repositoryName.equals(taskItem.getConfiguration().getString("repositoryName"))) {
          repositoryNameTaskIdMap.put(repositoryName, taskItem.getId());
          return taskItem;
        }
      }

      return null;
    }
  }

  @Guarded(by = "STARTED")
  @Override
  public List<TaskInfo> getTasks() {
    // Same type id that scheduleTask uses when creating configurations.
    return nexusScheduler.listsTasks()
        .stream()
        .filter(task -> "healthcheck".equals(task.getConfiguration().getTypeId()))
        .collect(Collectors.toList());
  }

  /**
   * Caller must hold the map lock. If the cached id no longer resolves, the entry is dropped and
   * null returned, so callers fall back to a full scan.
   */
  private TaskInfo getTaskInMem(final String repositoryName) {
    String taskId = repositoryNameTaskIdMap.get(repositoryName);
    if (taskId != null) {
      TaskInfo result = nexusScheduler.getTaskById(taskId);
      if (result == null) {
        repositoryNameTaskIdMap.remove(repositoryName);
      }
      return result;
    }
    return null;
  }

  @Guarded(by = "STARTED")
  @Override
  public TaskInfo scheduleTask(final String repositoryName) {
    // The lock is reentrant, so the nested getTask and updateTaskSchedule calls below take it
    // again without blocking.
    synchronized (repositoryNameTaskIdMap) {
      TaskInfo task = getTaskInMem(repositoryName);
      if (task != null) {
        return task;
      }

      // After a cache miss, a non-null result here means the scheduler has a task that was not
      // cached.
      task = getTask(repositoryName);

      // First run is five seconds from now, then hourly; called at 10:00:00 it runs at 10:00:05,
      // 11:00:05 and so on.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.SECOND, 5);
      Date start = cal.getTime();
      Schedule schedule = createHealthCheckSchedule(start);

      if (task != null) {
        // if the scheduler already has the task, recreate it
        updateTaskSchedule(repositoryName, schedule, null, true);
        // The old id is cleared so the following getTask scans again and caches the id of the task
        // just scheduled.
        repositoryNameTaskIdMap.remove(repositoryName);
        task = getTask(repositoryName);
      }
      else {
        TaskConfiguration configuration = nexusScheduler.createTaskConfigurationInstance("healthcheck");
        configuration.setString("repositoryName", repositoryName);
        configuration.setName("System - Repository Health Check: " + repositoryName);
        task = nexusScheduler.scheduleTask(configuration, schedule);
        log.debug("Starting task '{}'", task.getName());
        repositoryNameTaskIdMap.put(repositoryName, task.getId());
      }

      // Done in both branches, after the task exists.
      webServerManager.addWebServer(repositoryName);
      log.info("Enabled health check for repository {}", repositoryName);

      return task;
    }
  }

  @Guarded(by = "STARTED")
  @Override
  public void stopTask(final String repositoryName) {
    synchronized (repositoryNameTaskIdMap) {
      // When no task is found, nothing happens, including no web server removal.
      TaskInfo task = getTask(repositoryName);
      if (task != null) {
        log.debug("Stopping task '{}'", task.getName());
        repositoryNameTaskIdMap.remove(repositoryName);

        // The remote call runs on the pool so it does not hold the map lock; an IOException is
        // only logged, and task and web server removal proceed regardless.
        executor.submit(() -> {
          try {
            hdsService.disableScan(repositoryName);
          }
          catch (IOException e) {
            log.warn("Unable to unsubscribe health check for repository {}", repositoryName, e);
          }
        });

        task.remove();
        webServerManager.removeWebServer(repositoryName);
        log.info("Disabled health check for repository {}", repositoryName);
      }
    }
  }

  @Guarded(by = "STARTED")
  @Override
  public Schedule createHealthCheckSchedule(final Date startAt) {
         // Hourly schedule whose first run is startAt.
         return nexusScheduler.getScheduleFactory().hourly(startAt);
  }

  /**
   * Updates or recreates the schedule of an existing health check tasks.
   */
  @Guarded(by = "STARTED")
  @Override
  public void updateTaskSchedule(final String repositoryName,
                                 final Schedule schedule,
                                 final TaskConfiguration configuration,
                                 final boolean reset) {
    // No-op when the repository has no task.
    final TaskInfo task = getTask(repositoryName);
    if (task != null) {
      updateTaskSchedule(task, schedule, configuration, reset);
    }
  }

  private void updateTaskSchedule(
      final TaskInfo task,
      final Schedule schedule,
      final @Nullable TaskConfiguration configuration,
      final boolean reset)
  {
    // With reset the old task is removed first; in both cases the given configuration, or the
    // task's own when null, is scheduled with the new schedule.
    if (reset) {
      log.debug("Recreating scheduled task '{}'", task.getName());
      task.remove();
    }

    log.debug("Rescheduling task '{}'", task.getName());
    // The returned TaskInfo is discarded; callers needing it look it up again through getTask.
    nexusScheduler.scheduleTask(configuration != null ? configuration : task.getConfiguration(), schedule);
  }

  @Guarded(by = "STARTED")
  @Override
  public void refreshTaskSchedules() {
    List<TaskInfo> taskList = getTasks();
    // Every task gets the same first run ten seconds from now. The cache is not touched;
    // getTaskInMem discards ids the scheduler no longer resolves.
    final Date next = new Date(System.currentTimeMillis() + 10000);
    for (TaskInfo taskItem : taskList) {
      updateTaskSchedule(taskItem, createHealthCheckSchedule(next), null, true);
    }
  }

  @Guarded(by = "STARTED")
  @Override
  public void removeDuplicates() {
    List<TaskInfo> taskList = getTasks();
    Map<String, TaskInfo> tasksByRepositoryName = Maps.newHashMap();
    for (TaskInfo task : taskList) {
      // The first task seen per repository name is kept and later ones removed; with three tasks
      // for one repository, two are removed. Tasks lacking the key share the null key and are
      // deduplicated too.
      if (tasksByRepositoryName.put(task.getConfiguration().getString("repositoryName"), task) != null) {
        log.debug("Stopping duplicate task '{}'", task.getName());
        task.remove();
      }
    }
  }

  @Override
  public void configure(final boolean configuredForNewRepositories, final boolean configuredForExistingRepositories) {
    this.configuredForNewRepositories = configuredForNewRepositories;
    this.configuredForExistingRepositories = configuredForExistingRepositories;
    maybeScheduleTaskForExistingRepositories();
  }

  private void maybeScheduleTaskForExistingRepositories() {
    if (isStarted() && this.configuredForExistingRepositories) {
      for (final Repository repository : repositoryManager.browse()) {
        // initializing=true lets repositories already in the configuration service qualify again.
        maybeScheduleTask(repository, true);
      }
    }
  }

  @Guarded(by = "STARTED")
  @Override
  public boolean isConfiguredForNewRepositories() {
    return configuredForNewRepositories;
  }

  @Guarded(by = "STARTED")
  @Override
  public boolean isSupported(final Repository repository) {
    checkNotNull(repository);

    // If the repository is not a proxy, then it is not supported
    if (!proxyType.equals(repository.getType())) {
      return false;
    }

    // Only maven2 repositories that are using the RELEASE version policy are supported
    if (maven2Format.equals(repository.getFormat())) {
      // Other proxy formats fall through and are supported.
      return VersionPolicy.RELEASE.equals(repository.facet(MavenFacet.class).getVersionPolicy());
    }

    return true;
  }

  @Subscribe
  public void on(final RepositoryCreatedEvent evt) {
    handle(evt);
  }

  @Subscribe
  public void on(final RepositoryLoadedEvent evt) {
    handle(evt);
  }

  @Subscribe
  public void on(final RepositoryDeletedEvent evt) {
    // Runs whatever the configured flags are.
    String repositoryName = evt.getRepository().getName();
    stopTask(repositoryName);
  }

  public void handle(final RepositoryEvent evt) {
    if (configuredForNewRepositories) {
      // initializing=false, so repositories already present in the configuration service are
      // skipped.
      maybeScheduleTask(evt.getRepository(), false);
    }
  }

  private boolean isCandidateRepository(final Repository repository, final boolean initializing) {
    final String repositoryName = repository.getName();

    // All four conditions are evaluated before the debug output so each can be logged; getTask may
    // scan the whole task list.
    final boolean alreadyConfigured = configService.isConfigured(repositoryName);
    final boolean inService = repository.getConfiguration().isOnline();
    final boolean isSupported = isSupported(repository);
    final boolean hasExistingTask = getTask(repositoryName) != null;

    if (log.isDebugEnabled()) {
      log.debug("Checking repository: {}", repositoryName);
      log.debug(" Is supported repository: {}", isSupported);
      log.debug(" Is initializing: {}", initializing);
      log.debug(" Is configured already: {}", alreadyConfigured);
      log.debug(" Is in service: {}", inService);
      log.debug(" Has existing task: {}", hasExistingTask);
    }

    // A supported, online proxy already in the configuration service and without a task qualifies
    // only when initializing is true.
    return (isSupported && (initializing || !alreadyConfigured) && inService && !hasExistingTask);
  }

  @Override
  public void maybeScheduleTask(final Repository repository, final boolean initializing) {
    // Nothing is scheduled while EventHelper reports replication.
    if (!EventHelper.isReplicating() && isCandidateRepository(repository, initializing)) {
      scheduleTask(repository.getName());
      // Recorded only after scheduleTask returns, so an exception there leaves the configuration
      // unchanged.
      configService.setEnabled(repository.getName(), true);
    }
  }
}
