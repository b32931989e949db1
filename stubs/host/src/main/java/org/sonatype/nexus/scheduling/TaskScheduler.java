/*
 * Stand-in for the host's task scheduler: holds scheduled task configurations in memory (only task types with a
 * descriptor are accepted) and runs them, by hand (run now) or when their schedule is due; a task does not run
 * twice at once, and a disabled task runs only by hand.
 */
package org.sonatype.nexus.scheduling;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.scheduling.schedule.Monthly;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.schedule.ScheduleFactory;
import org.sonatype.nexus.scheduling.schedule.Weekly;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class TaskScheduler
    implements DisposableBean
{
  private static final Logger log = LoggerFactory.getLogger(TaskScheduler.class);

  private final TaskFactory taskFactory;

  private final Map<String, TaskInfo> tasks = new ConcurrentSkipListMap<>();

  private final ScheduleFactory scheduleFactory = new ScheduleFactory();

  private final ScheduledExecutorService executor;

  public TaskScheduler(final TaskFactory taskFactory) {
    this.taskFactory = taskFactory;
    AtomicInteger threads = new AtomicInteger();
    // Both the schedule timers and the task runs go to this pool of four daemon threads, unlike
    // Nexus, which hands scheduling and runs to Quartz through its scheduler SPI.
    ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4, runnable -> {
      Thread thread = new Thread(runnable, "task-scheduler-" + threads.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
    pool.setRemoveOnCancelPolicy(true);
    this.executor = pool;
  }

  public TaskFactory getTaskFactory() {
    return taskFactory;
  }

  public ScheduleFactory getScheduleFactory() {
    return scheduleFactory;
  }

  public List<TaskInfo> listsTasks() {
    return new ArrayList<>(tasks.values());
  }

  public TaskInfo getTaskById(final String id) {
    return id == null ? null : tasks.get(id);
  }

  /**
   * The first task of the type, null when there is none.
   */
  public TaskInfo getTaskByTypeId(final String typeId) {
    return getTaskByTypeId(typeId, Map.of());
  }

  /**
   * The first task of the type whose configuration holds all the given values, null when there is none.
   */
  public TaskInfo getTaskByTypeId(final String typeId, final Map<String, String> values) {
    return tasks.values().stream()
        .filter(task -> task.getTypeId().equals(typeId))
        .filter(task -> values.entrySet().stream()
            .allMatch(e -> e.getValue().equals(task.getConfiguration().getString(e.getKey()))))
        .findFirst()
        .orElse(null);
  }

  /**
   * A new configuration of the type, with a new id and the descriptor's settings.
   */
  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    TaskDescriptor descriptor = taskFactory.findDescriptor(typeId);
    if (descriptor == null) {
      throw new IllegalArgumentException("Unknown task type " + typeId);
    }
    TaskConfiguration configuration = descriptor.createTaskConfiguration();
    configuration.setId(UUID.randomUUID().toString());
    descriptor.completeConfiguration(configuration);
    return configuration;
  }

  /**
   * Schedules the task; a configuration with the id of a scheduled task replaces that task's configuration and
   * schedule.
   */
  public TaskInfo scheduleTask(final TaskConfiguration configuration, final Schedule schedule) {
    if (taskFactory.findDescriptor(configuration.getTypeId()) == null) {
      throw new IllegalArgumentException("Unknown task type " + configuration.getTypeId());
    }
    if (configuration.getId() == null) {
      configuration.setId(UUID.randomUUID().toString());
    }
    nextRun(schedule, new Date());
    ScheduledTask info = (ScheduledTask) tasks.get(configuration.getId());
    if (info == null) {
      info = new ScheduledTask(configuration, schedule, false);
      tasks.put(info.getId(), info);
    }
    else {
      info.reschedule(configuration, schedule);
    }
    info.planNextRun();
    keep(info);
    return info;
  }

  /**
   * Runs the configuration once, now, as a task that is removed after its run.
   */
  public TaskInfo submit(final TaskConfiguration configuration) {
    if (configuration.getId() == null) {
      configuration.setId(UUID.randomUUID().toString());
    }
    ScheduledTask info = new ScheduledTask(configuration, scheduleFactory.manual(), true);
    tasks.put(info.getId(), info);
    return info.runNow();
  }

  /**
   * Runs the task of the type now, submitting a new one when none is scheduled.
   */
  public TaskInfo findAndSubmit(final String typeId) {
    return findAndSubmit(typeId, Map.of());
  }

  public TaskInfo findAndSubmit(final String typeId, final Map<String, String> values) {
    TaskInfo task = getTaskByTypeId(typeId, values);
    if (task != null) {
      return task.runNow();
    }
    TaskConfiguration configuration = createTaskConfigurationInstance(typeId);
    values.forEach(configuration::setString);
    return submit(configuration);
  }

  /**
   * Cancels the task's current run; with mayInterruptIfRunning its thread is interrupted too.
   *
   * @return whether a run was going on
   */
  public boolean cancel(final String id, final boolean mayInterruptIfRunning) {
    ScheduledTask info = (ScheduledTask) tasks.get(id);
    return info != null && info.cancelRun(mayInterruptIfRunning);
  }

  public ExternalTaskState toExternalTaskState(final TaskInfo taskInfo) {
    return new ExternalTaskState(taskInfo);
  }

  @Override
  public void destroy() {
    tasks.values().forEach(task -> ((ScheduledTask) task).cancelRun(true));
    executor.shutdownNow();
  }

  /**
   * The first time the schedule is due after the given time, null when it is not due any more.
   *
   * @throws IllegalArgumentException when the schedule cannot be read
   */
  static Date nextRun(final Schedule schedule, final Date after) {
    Map<String, String> attributes = schedule.asMap();
    String type = attributes.get("schedule.type");
    Date startAt = Schedule.stringToDate(attributes.get("schedule.startAt"));
    if ("manual".equals(type)) {
      return null;
    }
    if ("cron".equals(type)) {
      return nextCronRun(attributes, startAt, after);
    }
    if (startAt == null) {
      throw new IllegalArgumentException("Schedule " + type + " has no start");
    }
    switch (type) {
      case "once":
        return startAt.after(after) ? startAt : null;
      case "hourly":
        return nextPeriodicRun(startAt, after, Duration.ofHours(1));
      case "daily":
        return nextPeriodicRun(startAt, after, Duration.ofDays(1));
      case "weekly":
        Set<Weekly.Weekday> weekdays =
            Schedule.csvToSet(attributes.get("schedule.daysToRun"), Weekly.Weekday.stringToDay);
        return nextDayRun(startAt, after, 7,
            day -> weekdays.contains(Weekly.Weekday.values()[day.getDayOfWeek().getValue() % 7]));
      case "monthly":
        Set<Monthly.CalendarDay> days =
            Schedule.csvToSet(attributes.get("schedule.daysToRun"), Monthly.CalendarDay.stringToDay);
        return nextDayRun(startAt, after, 62,
            day -> days.contains(Monthly.CalendarDay.day(day.getDayOfMonth()))
                || (days.contains(Monthly.CalendarDay.lastDay()) && day.getDayOfMonth() == day.lengthOfMonth()));
      default:
        throw new IllegalArgumentException("Unknown schedule type " + type);
    }
  }

  private static Date nextCronRun(final Map<String, String> attributes, final Date startAt, final Date after) {
    try {
      CronExpression expression = new CronExpression(attributes.get("schedule.cronExpression"));
      String zone = attributes.get("schedule.clientTimeZone");
      if (zone != null && !zone.isBlank()) {
        expression.setTimeZone(TimeZone.getTimeZone(ZoneId.of(zone)));
      }
      Date from = startAt != null && startAt.after(after) ? new Date(startAt.getTime() - 1) : after;
      return expression.getNextValidTimeAfter(from);
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Invalid cron expression " + attributes.get("schedule.cronExpression"), e);
    }
  }

  private static Date nextPeriodicRun(final Date startAt, final Date after, final Duration period) {
    if (startAt.after(after)) {
      return startAt;
    }
    long periods = (after.getTime() - startAt.getTime()) / period.toMillis() + 1;
    return new Date(startAt.getTime() + periods * period.toMillis());
  }

  /**
   * The first day (in the server's zone, at the start's time of day) on or after the start, after the given
   * time, that the rule accepts; looked for within the given number of days.
   */
  private static Date nextDayRun(
      final Date startAt,
      final Date after,
      final int days,
      final java.util.function.Predicate<LocalDate> rule)
  {
    ZoneId zone = ZoneId.systemDefault();
    LocalDateTime start = LocalDateTime.ofInstant(startAt.toInstant(), zone);
    Instant from = startAt.after(after) ? startAt.toInstant() : after.toInstant().plusMillis(1);
    LocalDate day = LocalDate.ofInstant(from, zone);
    for (int i = 0; i <= days; i++, day = day.plusDays(1)) {
      ZonedDateTime candidate = day.atTime(start.toLocalTime()).atZone(zone);
      if (!candidate.toInstant().isBefore(from) && rule.test(day)) {
        return Date.from(candidate.toInstant());
      }
    }
    return null;
  }

  private static final String KIND = "task";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  @org.springframework.beans.factory.annotation.Autowired
  public void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    this.documents = documents;
  }

  /**
   * Schedules the kept tasks again (at start); one whose type the server no longer has is left out.
   */
  @SuppressWarnings("unchecked")
  public void loadKept() {
    documents.browse(KIND, Map.class).forEach((id, kept) -> {
      TaskConfiguration configuration = new TaskConfiguration();
      configuration.addAll((Map<String, String>) kept.get("configuration"));
      try {
        scheduleTask(configuration, schedule((Map<String, String>) kept.get("schedule")));
      }
      catch (IllegalArgumentException e) {
        log.warn("Task {} not scheduled again: {}", configuration.getTaskLogName(), e.getMessage());
      }
    });
  }

  private void keep(final ScheduledTask task) {
    if (documents != null && !task.removed && !task.removeAfterRun) {
      documents.save(KIND, task.getId(),
          Map.of("configuration", task.getConfiguration().asMap(), "schedule", task.getSchedule().asMap()));
    }
  }

  /**
   * The schedule of the attributes (as Schedule.asMap gives them).
   */
  private Schedule schedule(final Map<String, String> attributes) {
    Date startAt = Schedule.stringToDate(attributes.get("schedule.startAt"));
    String days = attributes.get("schedule.daysToRun");
    return switch (attributes.get("schedule.type")) {
      case "once" -> scheduleFactory.once(startAt);
      case "hourly" -> scheduleFactory.hourly(startAt);
      case "daily" -> scheduleFactory.daily(startAt);
      case "weekly" -> scheduleFactory.weekly(startAt, Schedule.csvToSet(days, Weekly.Weekday.stringToDay));
      case "monthly" -> scheduleFactory.monthly(startAt, Schedule.csvToSet(days, Monthly.CalendarDay.stringToDay));
      case "cron" -> scheduleFactory.cron(startAt, attributes.get("schedule.cronExpression"),
          attributes.get("schedule.clientTimeZone"));
      default -> scheduleFactory.manual();
    };
  }

  /**
   * A scheduled task and its runs.
   */
  private class ScheduledTask
      implements TaskInfo, CurrentState
  {
    private final boolean removeAfterRun;

    private volatile TaskConfiguration configuration;

    private volatile Schedule schedule;

    private volatile Date nextRun;

    private volatile Future<?> nextFire;

    private volatile Future<?> run;

    private volatile Task runningTask;

    private volatile Date runStarted;

    private volatile Thread runThread;

    private volatile LastRunState lastRunState;

    private volatile boolean removed;

    ScheduledTask(final TaskConfiguration configuration, final Schedule schedule, final boolean removeAfterRun) {
      this.configuration = configuration;
      this.schedule = schedule;
      this.removeAfterRun = removeAfterRun;
    }

    @Override
    public String getId() {
      return configuration.getId();
    }

    @Override
    public String getTypeId() {
      return configuration.getTypeId();
    }

    @Override
    public String getName() {
      return configuration.getName();
    }

    @Override
    public String getMessage() {
      Task task = runningTask;
      return task != null ? task.getMessage() : null;
    }

    @Override
    public TaskConfiguration getConfiguration() {
      return configuration;
    }

    @Override
    public Schedule getSchedule() {
      return schedule;
    }

    @Override
    public CurrentState getCurrentState() {
      return this;
    }

    @Override
    public LastRunState getLastRunState() {
      return lastRunState;
    }

    @Override
    public TaskState getState() {
      return runStarted != null ? TaskState.RUNNING : TaskState.WAITING;
    }

    @Override
    public TaskState getRunState() {
      return runStarted != null ? TaskState.RUNNING : null;
    }

    @Override
    public Date getNextRun() {
      return nextRun;
    }

    @Override
    public Date getRunStarted() {
      return runStarted;
    }

    synchronized void reschedule(final TaskConfiguration configuration, final Schedule schedule) {
      this.configuration = configuration;
      this.schedule = schedule;
    }

    /**
     * Sets the timer for the schedule's next due time (none for a disabled task).
     */
    synchronized void planNextRun() {
      if (nextFire != null) {
        nextFire.cancel(false);
      }
      nextFire = null;
      nextRun = removed || !configuration.isEnabled() ? null : nextRun(schedule, new Date());
      if (nextRun != null) {
        long delay = Math.max(0, nextRun.getTime() - System.currentTimeMillis());
        nextFire = executor.schedule(this::fire, delay, TimeUnit.MILLISECONDS);
      }
    }

    private synchronized void fire() {
      if (runStarted != null) {
        log.info("Task '{}' is still running, its due run is skipped", getName());
        planNextRun();
        return;
      }
      try {
        start();
      }
      catch (RuntimeException e) {
        log.error("Task '{}' could not start", getName(), e);
        planNextRun();
      }
    }

    @Override
    public synchronized TaskInfo runNow() {
      if (removed) {
        throw new TaskRemovedException("Task " + getId() + " was removed");
      }
      if (runStarted != null) {
        throw new IllegalStateException("Task " + getName() + " is already running");
      }
      start();
      return this;
    }

    private synchronized void start() {
      TaskConfiguration runConfiguration = new TaskConfiguration();
      runConfiguration.apply(configuration);
      runningTask = taskFactory.create(runConfiguration);
      if (runningTask instanceof TaskSupport taskSupport) {
        taskSupport.setTaskInfo(this);
      }
      runStarted = new Date();
      run = executor.submit(this::execute);
    }

    private void execute() {
      runThread = Thread.currentThread();
      Task task = runningTask;
      TaskState endState;
      try {
        task.call();
        endState = isCanceled(task) ? TaskState.CANCELED : TaskState.OK;
      }
      catch (TaskInterruptedException e) {
        log.warn("Task '{}' stopped: {}", getName(), e.getMessage());
        endState = e.isCanceled() || isCanceled(task) ? TaskState.CANCELED : TaskState.INTERRUPTED;
      }
      catch (Throwable e) {
        log.error("Task '{}' failed", getName(), e);
        endState = isCanceled(task) ? TaskState.CANCELED : TaskState.FAILED;
      }
      finish(task, endState);
    }

    private synchronized void finish(final Task task, final TaskState endState) {
      configuration.apply(task.getConfiguration());
      Date started = runStarted;
      long duration = System.currentTimeMillis() - started.getTime();
      lastRunState = new LastRunState()
      {
        @Override
        public TaskState getEndState() {
          return endState;
        }

        @Override
        public Date getRunStarted() {
          return started;
        }

        @Override
        public long getRunDuration() {
          return duration;
        }
      };
      runningTask = null;
      run = null;
      runThread = null;
      runStarted = null;
      if (removeAfterRun) {
        removed = true;
        tasks.remove(getId());
      }
      else {
        keep(this);
        planNextRun();
      }
    }

    private boolean isCanceled(final Task task) {
      return task instanceof Cancelable cancelable && cancelable.isCanceled();
    }

    synchronized boolean cancelRun(final boolean mayInterruptIfRunning) {
      Task task = runningTask;
      if (task == null) {
        return false;
      }
      if (task instanceof Cancelable cancelable) {
        cancelable.cancel();
      }
      if (mayInterruptIfRunning && run != null) {
        run.cancel(true);
      }
      return true;
    }

    @Override
    public synchronized boolean remove() {
      if (runStarted != null && Thread.currentThread() != runThread) {
        return false;
      }
      removed = true;
      if (nextFire != null) {
        nextFire.cancel(false);
      }
      nextRun = null;
      tasks.remove(getId());
      if (documents != null) {
        documents.delete(KIND, getId());
      }
      return true;
    }
  }
}
