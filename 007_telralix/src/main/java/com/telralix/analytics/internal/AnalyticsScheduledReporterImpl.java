/*
 * Sends the server's analytics on a schedule: start hands reportNow to the periodic job service
 * with the interval in seconds, stop closes that job, and reportNow can also be called directly.
 * Each run first asks the licence checker. If allowed, it lists the analytics markers, sends one
 * report of the collected metrics with the time and node id, then resets those markers and records
 * the report time. A run that fails is logged and changes nothing, so marker counts carry over
 * into the next report.
 */
package com.telralix.analytics.internal;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.AnalyticsLicenseChecker;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.AnalyticsReportService;
import com.telralix.analytics.AnalyticsScheduledReporter;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.scheduling.PeriodicJobService.PeriodicJob;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.analytics.internal.AnalyticsConstants.NEXUS_ANALYTICS_PREFIX;

/**
 * Sends the analytics of the server to the phone home server every interval (setting
 * nexus.analytics.reportIntervalHours, 24 by default) while started, if the licence lets it. A report holds every
 * metric of the registry named "nexus.analytics.*" (the gauges of all analytics markers among them: gauges by
 * value, counters and meters by count); after it is sent, the markers reset their counts.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class AnalyticsScheduledReporterImpl
    extends ComponentSupport
    implements AnalyticsScheduledReporter
{
  private final ObjectProvider<AnalyticsMarker> markers;

  private final MetricRegistry metricRegistry;

  private final AnalyticsReportService reportService;

  private final AnalyticsLicenseChecker licenseChecker;

  private final PeriodicJobService jobService;

  private final NodeAccess nodeAccess;

  private final int intervalSeconds;

  /**
   * Guarded by the synchronized start, stop and isStarted; non-null exactly while reporting is
   * scheduled.
   */
  @Nullable
  private PeriodicJob job;

  /**
   * Volatile because the scheduled run writes it while hasReported and lastReportTime read it
   * without locking; null until the first successful report.
   */
  @Nullable
  private volatile DateTime lastReportTime;

  @Autowired
  public AnalyticsScheduledReporterImpl(
      final ObjectProvider<AnalyticsMarker> markers,
      final MetricRegistry metricRegistry,
      final AnalyticsReportService reportService,
      final AnalyticsLicenseChecker licenseChecker,
      final PeriodicJobService jobService,
      final NodeAccess nodeAccess,
      @Value("${nexus.analytics.reportIntervalHours:24}") final int intervalHours)
  {
    this.markers = checkNotNull(markers);
    this.metricRegistry = checkNotNull(metricRegistry);
    this.reportService = checkNotNull(reportService);
    this.licenseChecker = checkNotNull(licenseChecker);
    this.jobService = checkNotNull(jobService);
    this.nodeAccess = checkNotNull(nodeAccess);
    // Example: the default of 24 hours gives 86400 seconds.
    this.intervalSeconds = intervalHours * 3600;
  }

  @Override
  public synchronized void start() {
    if (job == null) {
      job = jobService.schedule(this::reportNow, intervalSeconds);
      log.info("Analytics reporting started");
    }
  }

  @Override
  public synchronized void stop() {
    if (job != null) {
      job.close();
      job = null;
      log.info("Analytics reporting stopped");
    }
  }

  @Override
  public synchronized boolean isStarted() {
    return job != null;
  }

  @Override
  public boolean hasReported() {
    return lastReportTime != null;
  }

  @Override
  public DateTime lastReportTime() {
    return lastReportTime;
  }

  @Override
  public void reportNow() {
    // An unauthorized run returns quietly: no report, no reset, and no change to the last report
    // time.
    if (!licenseChecker.analyticsSubmissionAuthorized()) {
      log.debug("Analytics submission is not authorized");
      return;
    }
    try {
      // The markers are listed before the report is sent, and only these are reset afterwards.
      List<AnalyticsMarker> all = markers.orderedStream().toList();
      reportService.report(new AnalyticsReport(System.currentTimeMillis(), nodeAccess.getId(), collect()));
      // Reached only when report returned normally, so counts are never reset for a report that
      // failed.
      all.forEach(AnalyticsMarker::reset);
      lastReportTime = DateTime.now();
    }
    catch (Exception e) {
      // The stack trace is attached only at debug level; otherwise the last argument is null and
      // just the message is logged.
      log.warn("Failed to report analytics: {}", e.toString(), log.isDebugEnabled() ? e : null);
    }
  }

  private Map<String, Object> collect() {
    // A TreeMap, so the report lists values in name order.
    Map<String, Object> metrics = new TreeMap<>();
    for (Map.Entry<String, Metric> entry : metricRegistry.getMetrics().entrySet()) {
      // Example: a metric named the prefix followed by uploads goes into the report as uploads;
      // all other registry metrics are ignored.
      if (!entry.getKey().startsWith(NEXUS_ANALYTICS_PREFIX)) {
        continue;
      }
      try {
        // A gauge gives its value and anything Counting (counters, meters, histograms, timers)
        // gives its count; other metric types and null gauge values are left out.
        Object value = entry.getValue() instanceof Gauge<?> gauge ? gauge.getValue()
            : entry.getValue() instanceof Counting counting ? (Object) counting.getCount() : null;
        if (value != null) {
          metrics.put(entry.getKey().substring(NEXUS_ANALYTICS_PREFIX.length()), value);
        }
      }
      catch (Exception e) {
        // A gauge that throws loses only its own value; the rest of the report is still built.
        log.debug("Analytics value {} not available", entry.getKey(), e);
      }
    }
    return metrics;
  }
}
