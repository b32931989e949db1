/*
 * Copies usage counters from the "usage" metric registry into the MetricStore, and manages the
 * scheduled aggregation task. On start, a scheduled reporter begins reporting every minute. It
 * keeps only content_request_count and component_total_count, and stores their values with a
 * shared timestamp. The request counter is drained on every report, while the component total is
 * stored as its running count. Start also removes any existing aggregation task, and then usually
 * schedules a fresh one and runs it at once. Stop halts the reporter.
 */
package com.telralix.analytics.internal.contentusage;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskRemovedException;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@Scope("singleton")
@ConditionalOnEdition(
    community = true,
    pro = true
)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class ContentUsageMetricReporter
    extends StateGuardLifecycleSupport
{
  private final MetricStore metricStore;

  private final TaskScheduler taskScheduler;

  private final ContentUsageMetricScheduledReporter usageReporter;

  private final Boolean isContentUsageEnabled;

  private final ApplicationVersion applicationVersion;

  @Autowired
  public ContentUsageMetricReporter(@Qualifier("usage") final MetricRegistry usageRegistry,
                                    final MetricStore metricStore,
                                    final TaskScheduler taskScheduler,
                                    final ApplicationVersion applicationVersion,
                                    @Value("${nexus.contentUsageMetrics.enabled:true}") final Boolean featureFlag) {
    // The reporter is built here but reports nothing until doStart starts it.
    this.usageReporter = new ContentUsageMetricScheduledReporter(checkNotNull(usageRegistry));
    this.metricStore = checkNotNull(metricStore);
    this.taskScheduler = checkNotNull(taskScheduler);
    this.applicationVersion = checkNotNull(applicationVersion);
    // A null flag counts as disabled.
    this.isContentUsageEnabled = Boolean.TRUE.equals(featureFlag);
  }

  @Override
  protected void doStart()
  {
    // The reporter runs first, then the task schedule is rebuilt.
    this.usageReporter.start(1, TimeUnit.MINUTES);
    scheduleTask();
  }

  private void scheduleTask()
  {
    // Every existing task of this type is removed first, so repeated starts leave at most one
    // scheduled copy.
    taskScheduler.listsTasks().stream()
        .filter(task -> ContentUsageAggregationTask.TASK_ID.equals(task.getTypeId()))
        .peek(task -> log.trace("Removing task {}", task.getId()))
        .forEach(TaskInfo::remove); // ensure any existing task is removed before rescheduling

    boolean shouldSkipSchedulingTask = Boolean.FALSE.equals(isContentUsageEnabled);
    // Only the pro edition honours a disabled flag: its old task is removed and no new one is
    // scheduled. Other editions reschedule regardless of the flag.
    if (isProEdition() && shouldSkipSchedulingTask) {
      return;
    }

    TaskConfiguration configuration = taskScheduler.createTaskConfigurationInstance(ContentUsageAggregationTask.TASK_ID);
    configuration.setName("Metric aggregation");

    // The cron schedule is anchored at the current time.
    Schedule schedule = taskScheduler.getScheduleFactory().cron(new Date(), ContentUsageAggregationTask.SCHEDULE);
    TaskInfo taskInfo = taskScheduler.scheduleTask(configuration, schedule);
    try {
      // An immediate run produces fresh aggregates without waiting for the first cron firing. If
      // the task was removed, only this immediate run is lost.
      taskInfo.runNow();
    } catch (TaskRemovedException e) {
      log.warn("Unable to run task {} at startup. Task will run on regular schedule.", configuration.getTaskLogName());
    }
  }

  @Override
  protected void doStop()
  {
    if (usageReporter != null) {
      usageReporter.stop();
    }
  }

  /**
   * Passed to the reporter as its MetricFilter, so no metric outside these two names reaches
   * report.
   */
  private static boolean filter(final String name, final Metric metric)
  {
    switch (name)
    {
      case "content_request_count":
      case "component_total_count":
        return true;
      default:
        return false;
    }
  }

  private boolean isProEdition() {
    // Compared without regard to case, so "pro" also matches.
    return this.applicationVersion.getEdition().equalsIgnoreCase("PRO");
  }

  /**
   * Non-static so that report can write to the enclosing instance's metricStore.
   */
  class ContentUsageMetricScheduledReporter
      extends ScheduledReporter
  {
    private ContentUsageMetricScheduledReporter(final MetricRegistry registry)
    {
      // Rates are converted per second and durations per minute. Report reads only counter counts,
      // so these units do not affect what is stored.
      super(registry, "content-usage", ContentUsageMetricReporter::filter, TimeUnit.SECONDS, TimeUnit.MINUTES);
    }

    @Override
    public void report(final SortedMap<String, Gauge> gauges, final SortedMap<String, Counter> counters,
                       final SortedMap<String, Histogram> histograms, final SortedMap<String, Meter> meters,
                       final SortedMap<String, Timer> timers)
    {
      // Only counters are read; gauges, histograms, meters and timers are ignored. All values are
      // collected first so they share one timestamp.
      Map<String, Long> metrics = new HashMap<>();
      counters.forEach((name, counter) -> metrics.put(name, getValue(name, counter)));
      OffsetDateTime time = OffsetDateTime.now();
      metrics.forEach((name, value) -> metricStore.addMetricData(name, value, time));
    }

    private long getValue(final String name, final Counter counter) {
      switch (name)
      {
        case "content_request_count": {
          long count = counter.getCount();
          counter.dec(count); // reset the counter so each report holds only the requests since the previous one
          return count;
        }
        default:
          // component_total_count is read without change, so each report stores its cumulative
          // count.
          return counter.getCount();
      }
    }
  }
}
