/*
 * Turns waiting component-version scan rows into application evaluations on one background thread.
 * maybeSchedule queues a pass only after doStart has built the executor, and the runPending flag
 * keeps at most one pass queued. Each pass walks the rows oldest first and runs those whose wait
 * is over; if some are still early, it asks for another pass when the earliest comes due. Running
 * a row marks it started, finds its repository by id, copies the version's target files into a new
 * temporary folder, waits for the analyzer's scan id and saves it with the component's scan, then
 * deletes the row whatever happened.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.ahc.componentapplicationscan.datastore.ComponentApplicationScanData;
import com.telralix.nexus.ahc.componentapplicationscan.datastore.ComponentApplicationScanStore;
import com.telralix.nexus.ahc.internal.AssetEventHandler;
import com.telralix.nexus.ahc.internal.AssetFinder;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Runs the scans of component versions waiting in the schedule store, the longest waiting first, once the
 * evaluation delay of their component's scan is over: the version's files (those the scan targets) are copied out of
 * the repository and analyzed as the scan's application; the evaluation's scan id and the version are kept with the
 * component's scan. Scans left waiting are run at start.
 */
@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class RepositoryApplicationScanSchedulerManagerImpl
    extends StateGuardLifecycleSupport
    implements RepositoryApplicationScanSchedulerManager
{
  private final ComponentApplicationScanScheduleStore scheduleStore;

  private final ComponentApplicationScanStore scanStore;

  private final RepositoryManager repositoryManager;

  private final AssetFinder assetFinder;

  private final ComponentApplicationAnalyzer analyzer;

  /**
   * True from when a pass is queued until that pass starts, so any number of maybeSchedule calls
   * in between add only one pass.
   */
  private final AtomicBoolean runPending = new AtomicBoolean();

  /**
   * Null before doStart; volatile so callers on other threads see the executor once it is built.
   */
  private volatile ScheduledExecutorService executor;

  @Inject
  public RepositoryApplicationScanSchedulerManagerImpl(
      final ComponentApplicationScanScheduleStore scheduleStore,
      final ComponentApplicationScanStore scanStore,
      final RepositoryManager repositoryManager,
      final AssetFinder assetFinder,
      final ComponentApplicationAnalyzer analyzer)
  {
    this.scheduleStore = checkNotNull(scheduleStore);
    this.scanStore = checkNotNull(scanStore);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.assetFinder = checkNotNull(assetFinder);
    this.analyzer = checkNotNull(analyzer);
  }

  @Override
  protected void doStart() {
    // With one worker thread, passes and the scans inside them never overlap; as a daemon thread
    // it does not keep the JVM alive.
    executor = new ScheduledThreadPoolExecutor(1, runnable -> {
      Thread thread = new Thread(runnable, "repository-application-scans");
      thread.setDaemon(true);
      return thread;
    });
    // Picks up rows left waiting, including any requested before the start, which maybeSchedule
    // ignored.
    maybeSchedule();
  }

  @Override
  protected void doStop() {
    // Interrupts a running scan and discards queued passes and any delayed recheck.
    executor.shutdownNow();
  }

  @Override
  public void maybeSchedule() {
    // before the start, the waiting scans are run at the start
    if (executor != null && runPending.compareAndSet(false, true)) {
      executor.execute(this::runDueScans);
    }
  }

  private void runDueScans() {
    // Cleared before the store is read, so a request arriving during this pass queues one more
    // pass instead of being lost.
    runPending.set(false);
    long now = System.currentTimeMillis();
    long nextDue = Long.MAX_VALUE;
    for (ComponentApplicationScanSchedule schedule : scheduleStore.findToBeProcessedByOldestScanScheduledTime()) {
      Optional<ComponentApplicationScan> scan =
          scanStore.find(schedule.getRepositoryId(), schedule.getNamespace(), schedule.getName());
      // The due time is the scheduled time plus the scan's evaluation delay in seconds, or no
      // delay when the scan is gone: a row scheduled at 10:00:00 with a 300 second delay is due at
      // 10:05:00.
      long due = schedule.getScanScheduledTime().getTime()
          + TimeUnit.SECONDS.toMillis(scan.map(ComponentApplicationScan::getEvaluationDelay).orElse(0));
      // Rows without a scan configuration are run at once, so that run drops and deletes them.
      if (scan.isPresent() && due > now) {
        nextDue = Math.min(nextDue, due);
      }
      else {
        run(schedule, scan.orElse(null));
      }
    }
    if (nextDue != Long.MAX_VALUE) {
      // With a row due at 10:05:00 and now at 10:02:00, the recheck waits 180000 ms; it goes
      // through maybeSchedule so it merges with other requests.
      executor.schedule(this::maybeSchedule, nextDue - now, TimeUnit.MILLISECONDS);
    }
  }

  private void run(final ComponentApplicationScanSchedule schedule, final ComponentApplicationScan scan) {
    EntityId repositoryId = schedule.getRepositoryId();
    // Gives "org.acme:lib:1.2" for namespace org.acme and "lib:1.2" for an empty namespace; it is
    // used in the log lines and passed to the analysis request.
    String componentName = (schedule.getNamespace().isEmpty() ? "" : schedule.getNamespace() + ":") + schedule.getName()
        + ":" + schedule.getVersion();
    // Keeps the scheduled time and sets the started time to now; this runs before the try, so even
    // a dropped row is marked.
    scheduleStore.updateByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, schedule.getNamespace(),
        schedule.getName(), schedule.getVersion(), schedule.getScanScheduledTime(), new Date());
    try {
      // A linear search over all repositories for the one whose configuration holds the row's
      // repository id.
      Repository repository = StreamSupport.stream(repositoryManager.browse().spliterator(), false)
          .filter(candidate -> repositoryId.equals(candidate.getConfiguration().getRepositoryId()))
          .findFirst().orElse(null);
      if (repository == null || scan == null) {
        log.info("Scan of {} dropped: its repository or scan configuration is gone", componentName);
        return;
      }
      File folder = Files.createTempDirectory("ahc-").toFile();
      assetFinder.copyAssetsToFolder(repository, repository.getFormat().getValue(), folder,
          targetPaths(repository, schedule, scan.getScanTargetRegex()));
      // get() blocks the worker thread until the analysis ends, and its failure reaches the catch
      // below.
      String scanId = analyzer.analyzeApplication(new ComponentApplicationAnalysisRequest(folder, componentName, scan))
          .get();
      // When isVersionLessThanOrEqualTo returns TRUE, the last evaluated version is kept; false or
      // null stores this row's version.
      ComponentApplicationScanData result = new ComponentApplicationScanData(scanId, scan.getApplicationPublicId(),
          scan.getStageTypeId(), repositoryId, scan.getNamespace(), scan.getName(),
          Boolean.TRUE.equals(AssetEventHandler.isVersionLessThanOrEqualTo(schedule.getVersion(),
              scan.getComponentLastEvaluatedVersion())) ? scan.getComponentLastEvaluatedVersion() : schedule.getVersion(),
          scan.getScanTargetRegex(), scan.getScanTriggerRegexes(), scan.getEvaluationDelay());
      scanStore.save(result);
      log.info("Scanned {} of repository {} as application {}: scan {}", componentName, repository.getName(),
          scan.getApplicationPublicId(), scanId);
    }
    catch (Exception e) {
      // Any exception, an analysis failure included, is logged and ends only this row; the loop in
      // runDueScans goes on.
      log.warn("Scan of {} failed", componentName, e);
    }
    finally {
      // Runs after success, drop and failure alike, so a failed row is not retried.
      scheduleStore.deleteByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, schedule.getNamespace(),
          schedule.getName(), schedule.getVersion());
    }
  }

  /**
   * The paths of the component version's assets whose file name the scan targets (all, with no target).
   */
  private static Pattern targetPaths(
      final Repository repository,
      final ComponentApplicationScanSchedule schedule,
      final String scanTargetRegex)
  {
    // A null target regex matches every file name.
    Pattern target = Pattern.compile(scanTargetRegex == null ? ".*" : scanTargetRegex);
    FluentComponent component = repository.facet(ContentFacet.class).components().name(schedule.getName())
        .namespace(schedule.getNamespace()).version(schedule.getVersion()).find().orElse(null);
    if (component == null) {
      // When the component version is not found, "(?!)" is a pattern that matches no path.
      return Pattern.compile("(?!)");
    }
    // Each target is matched on its file name only, e.g. "lib-1.2.jar" of "/lib/1.2/lib-1.2.jar".
    // The paths are quoted so dots and other metacharacters match literally, then joined as
    // "(?:p1|p2)".
    return Pattern.compile(component.assets().stream().map(Asset::path)
        .filter(path -> target.matcher(path.substring(path.lastIndexOf('/') + 1)).matches())
        .map(Pattern::quote)
        .collect(Collectors.joining("|", "(?:", ")")));
  }
}
