/*
 * Coordinates a database schema upgrade across a cluster of nodes. At startup it refuses to run
 * while the shared store says an upgrade is in progress, validates the deployment, and migrates
 * locally any schema below the 2.0 baseline. At runtime, initiate marks the upgrade in progress,
 * posts a version request and queues a background check. Each node answers by writing a fresh
 * heartbeat; the check waits until every active heartbeat is newer than the stored start time,
 * then migrates only if every reported version equals this node's. The outcome goes into the
 * shared UpgradeProgressStore, whose in-progress flag the check clears whenever it ends.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import com.google.common.base.Stopwatch;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.event.DistributedUpgradeEvent;
import com.telralix.nexus.distributed.event.DistributedUpgradeVersionRequestEvent;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.flywaydb.core.api.MigrationVersion;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.common.upgrade.events.UpgradeCompletedEvent;
import org.sonatype.nexus.common.upgrade.events.UpgradeEventSupport;
import org.sonatype.nexus.common.upgrade.events.UpgradeFailedEvent;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.node.datastore.NodeHeartbeatManager;
import org.sonatype.nexus.upgrade.UpgradeService;
import org.sonatype.nexus.upgrade.datastore.DeploymentValidator;
import org.sonatype.nexus.upgrade.datastore.UpgradeManager;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.System.currentTimeMillis;
import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;

/**
 * Spring only creates this bean when nexus.zero.downtime.enabled is set to exactly true.
 */
@Component
@ConditionalOnEdition(
    pro = true,
    cloud = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.UPGRADE)
@Singleton
@ConditionalOnProperty(name = "nexus.zero.downtime.enabled", havingValue = "true")
public class ClusteredUpgradeServiceImpl
    extends StateGuardLifecycleSupport
    implements UpgradeService, EventAware, DisposableBean
{
  /**
   * Serves both as the pause between polls and as the divisor that turns elapsed milliseconds into
   * whole seconds.
   */
  private static final long SECOND_IN_MILLISECONDS = 1_000;
    /**
     * Schemas below this version are migrated by this node alone during startup, and the baseline
     * check uses the same value.
     */
    private static final String BASELINE_VERSION = "2.0";

  private final DeploymentValidator deploymentValidator;

  private final NodeHeartbeatManager nodeHeartbeatManager;

  /**
   * Compared by exact string equality with each node's reported version, so "3.70.0" and
   * "3.70.0-01" do not match.
   */
  private final String applicationVersion;

  private final EventManager eventManager;

  private final UpgradeManager upgradeManager;

  private final UpgradeProgressStore upgradeProgressStore;

  /**
   * Total time the background check waits, counted from the moment the check starts, not from
   * initiate.
   */
  private final long coordinationTimeoutMs;

  /**
   * Has one thread, so queued checks run one after another; initiate only submits after
   * setInProgress succeeds.
   */
  private final ExecutorService executorService;

  /**
   * The progress store is injected lazily, so its bean is resolved on first use rather than while
   * this one is built.
   */
  @Inject
  public ClusteredUpgradeServiceImpl(
      final ApplicationVersion applicationVersion,
      final DeploymentValidator deploymentValidator,
      final EventManager eventManager,
      final UpgradeManager upgradeManager,
      @Lazy final UpgradeProgressStore upgradeProgressStore,
      final NodeHeartbeatManager nodeHeartbeatManager,
      @Value("${nexus.heartbeat.interval:600}") final int coordinationTimeoutSeconds)
  {
    // Multiplying by a long keeps the product in long, so large second values cannot
    // overflow int; the default 600 gives 600_000 ms. This timeout comes from the heartbeat
    // interval property.
    this(applicationVersion,
        deploymentValidator,
        eventManager,
        upgradeManager,
        upgradeProgressStore,
        nodeHeartbeatManager,
        coordinationTimeoutSeconds * SECOND_IN_MILLISECONDS);
  }

  /**
   * Takes the timeout already in milliseconds; the injected constructor delegates here after
   * converting seconds.
   */
  ClusteredUpgradeServiceImpl(
      final ApplicationVersion applicationVersion,
      final DeploymentValidator deploymentValidator,
      final EventManager eventManager,
      final UpgradeManager upgradeManager,
      final UpgradeProgressStore upgradeProgressStore,
      final NodeHeartbeatManager nodeHeartbeatManager,
      final long coordinationTimeoutMs)
  {
    // Only the version string is kept, not the ApplicationVersion object.
    this.applicationVersion = checkNotNull(applicationVersion).getVersion();
    this.deploymentValidator = checkNotNull(deploymentValidator);
    this.nodeHeartbeatManager = checkNotNull(nodeHeartbeatManager);
    this.eventManager = checkNotNull(eventManager);
    this.upgradeManager = checkNotNull(upgradeManager);
    this.upgradeProgressStore = checkNotNull(upgradeProgressStore);
    this.coordinationTimeoutMs = coordinationTimeoutMs;
    this.executorService = Executors.newSingleThreadExecutor();
  }

  @Override
  protected void doStart() throws Exception {
    // Exits the JVM with status 1 instead of throwing, so the node stops entirely rather than
    // starting against a schema that is being changed.
    if (upgradeProgressStore.isInProgress()) {
      log.error("Nodes can not be started whilst an upgrade is in progress, shutting down");
      System.exit(1);
    }

    deploymentValidator.validate();

    Optional<MigrationVersion> currentVersion = upgradeManager.getCurrentVersion();
    // An absent version, meaning no schema yet, or one such as 1.9 is migrated here; 2.0 or later
    // skips this step.
    if (currentVersion.isEmpty() || !currentVersion.get().isAtLeast(BASELINE_VERSION)) {
      // Queries the manager again only for the log text, showing "missing" when no version exists.
      String version = upgradeManager.getCurrentVersion().map(MigrationVersion::getVersion).orElse("missing");
      log.info("No current database stage detected or current version less than {}. Version: {}. Upgrading during startup.", BASELINE_VERSION, version);
      upgradeManager.migrate();
    }

    // Runs after any startup migration, so it compares the resulting schema; for example, a
    // current version of 2.40 against a newest known migration of 2.36 exits with status 2.
    if (isSchemaVersionKnown()) {
      log.info("The database schema is further ahead than the migrations this instance knows about");
      System.exit(2);
    }

    // Checked last, against whatever schema the earlier steps left.
    upgradeManager.checkBaseline(BASELINE_VERSION);
  }

  // true when the database schema is newer than the newest migration this instance has
  private boolean isSchemaVersionKnown() {
    // Returns false if either version is absent; each getter is called twice.
    return upgradeManager.getCurrentVersion().isPresent() &&
        upgradeManager.getMaxMigrationVersion().isPresent() &&
        upgradeManager.getCurrentVersion().get().isNewerThan(upgradeManager.getMaxMigrationVersion().get().getVersion());
  }

  @Override
  public void initiate(final String user) throws UpgradeRequestException {
    log.debug("Received a request to start an upgrade by {}", user);

    // Only a stored result that is an error and not recoverable blocks a new attempt; successes
    // and recoverable failures let initiate proceed.
    Optional<String> nonRecoverableErrorMessage = upgradeProgressStore.getResult()
        .filter(ClusteredUpgradeServiceImpl::isNonRecoverableError)
        .map(ClusterDatabaseUpgradeResult::getMessage);

    if (nonRecoverableErrorMessage.isPresent()) {
      log.warn("Unable to initiate upgrade due to unrecoverable failure in previous attempt: {}",
          nonRecoverableErrorMessage.get());
      throw new UpgradeRequestException(
          "A previous upgrade failed and cannot be recovered. Please contact support for assistance.");
    }

    // A false return is taken to mean another upgrade is running, which is what makes concurrent
    // requests fail.
    if (!upgradeProgressStore.setInProgress()) {
      log.debug("Unable to initiate upgrade, already in progress");
      throw new UpgradeRequestException("Previous upgrade is still in progress");
    }

    // Returns once the check is queued; the outcome appears later through
    // getClusterDatabaseUpgradeResult.
    startUpgrade(user);
  }

  @Subscribe
  @AllowConcurrentEvents
  @Guarded(by = STARTED)
  public void on(final DistributedUpgradeVersionRequestEvent event) {
    log.debug("Received a version request");

    // The reply to a version request is a new heartbeat; the check needs its timestamp to be after
    // the start time and reads version and nodeId from its nodeInfo.
    nodeHeartbeatManager.writeHeartbeat();
  }

  @Subscribe
  @AllowConcurrentEvents
  @Guarded(by = STARTED)
  public void on(final DistributedUpgradeEvent event) {
    // Only logs, and only for events replicated from another node.
    if (log.isDebugEnabled() && EventHelper.isReplicating()) {
      ClusterDatabaseUpgradeResult result = event.getResult();
      log.debug("Remote upgrade successful:{} recoverable:{} message:{}",
          result.isSuccessful(), result.isRecoverable(), result.getMessage());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  @Guarded(by = STARTED)
  public void on(final UpgradeEventSupport event) {
    // Logs remote upgrade progress only; nothing here changes local state.
    if (log.isDebugEnabled() && EventHelper.isReplicating()) {
      if (event instanceof UpgradeFailedEvent) {
        log.debug("Remote upgrade failed: {}", ((UpgradeFailedEvent) event).getErrorMessage());
      }
      else if (event instanceof UpgradeCompletedEvent) {
        log.debug("Remote upgrade completed: {}", event.getSchemaVersion());
      }
      else {
        log.debug("Remote upgrade started");
      }
    }
  }

  private void startUpgrade(final String user) {
    // Posted before the check is queued, so nodes can start writing heartbeats right away.
    eventManager.post(new DistributedUpgradeVersionRequestEvent());

    // The returned Future is dropped; checkForCompletion catches its own exceptions and records
    // them in the store.
    executorService.submit(() -> checkForCompletion(user));
  }

  private static boolean isNonRecoverableError(final ClusterDatabaseUpgradeResult result) {
    // A result that is not an error never counts, whatever its recoverable flag.
    if (result.isError() && !result.isRecoverable()) {
      return true;
    }
    return false;
  }

  /**
   * With the default 600_000 ms timeout and a start at time t, it polls once a second until t +
   * 600_000 or until every node has responded.
   */
  void checkForCompletion(final String user) {
    final var startTime = System.currentTimeMillis();
    long deadline = startTime + coordinationTimeoutMs;
    ClusterDatabaseUpgradeResult result = null;
    try {
      // The loop repeats only through continue; once all nodes have responded, either branch ends
      // at break, so a version mismatch gives up at once instead of waiting.
      while (currentTimeMillis() < deadline) {
        Collection<NodeHeartbeat> activeNodeHeartbeatData = nodeHeartbeatManager.getActiveNodeHeartbeatData();
        final var elapsedMs = currentTimeMillis() - startTime;

        // For example, if three nodes are active and one heartbeat is still older than the start
        // time, the loop sleeps a second and polls again.
        if (!haveAllResponded(activeNodeHeartbeatData)) {
          log.debug("Waiting for all nodes to respond, {} nodes so far, {}ms elapsed", activeNodeHeartbeatData.size(),
              elapsedMs);
          Thread.sleep(SECOND_IN_MILLISECONDS);
          continue;
        }

        if (checkAllVersionsReceivedAndMatch(activeNodeHeartbeatData)) {
          log.info("All {} nodes confirmed on version {} after {}ms, starting upgrade",
              activeNodeHeartbeatData.size(), applicationVersion, elapsedMs);
          final var started = Stopwatch.createStarted();
          // Node ids are taken from each heartbeat's nodeInfo "nodeId" entry via toString.
          upgradeManager.migrate(user, activeNodeHeartbeatData.stream()
              .map(NodeHeartbeat::nodeInfo)
              .map(nodeInfo -> nodeInfo.get("nodeId").toString())
              .collect(Collectors.toList()));
          log.info("Upgrade completed successfully in {}", started.elapsed());
          // On this path the result is only stored; no DistributedUpgradeEvent is posted.
          result =
              new ClusterDatabaseUpgradeResult(String.format("Upgrade complete. Coordination took %dms, migration took %dms",
                  elapsedMs, started.elapsed().toMillis()));
        }
        else {
          // Integer division truncates, so 2_999 ms logs as 2 seconds.
          final var elapsedSeconds = elapsedMs / SECOND_IN_MILLISECONDS;
          log.warn("Not all nodes are on version {} after {} seconds", applicationVersion,
              elapsedSeconds);
          // The second argument is true here, as it is for timeouts and interruptions, while a
          // migration exception passes false.
          result = new ClusterDatabaseUpgradeResult(
              String.format("Not all nodes are on the same version. Time elapsed: %d seconds", elapsedSeconds), true);

          eventManager.post(new DistributedUpgradeEvent(result));
        }
        break;
      }

      // The result is still null only when the deadline passed before all nodes responded.
      if (result == null) {
        final var elapsedMs = currentTimeMillis() - startTime;
        final var elapsedSeconds = elapsedMs / SECOND_IN_MILLISECONDS;
        // Also truncated: a 90_500 ms timeout reports 90 seconds.
        final var timeoutSeconds = coordinationTimeoutMs / SECOND_IN_MILLISECONDS;
        log.error(
            "Timed out after {} seconds waiting for all nodes to respond. Timeout configured " +
                "via {} ({} seconds)",
            elapsedSeconds,
            "nexus.heartbeat.interval",
            timeoutSeconds);
        result = new ClusterDatabaseUpgradeResult(
            String.format(
                "Timed out after %d seconds waiting for responses from all nodes. Adjust timeout via property '%s' (current: %d seconds)",
                elapsedSeconds, "nexus.heartbeat.interval", timeoutSeconds),
            true);

        eventManager.post(new DistributedUpgradeEvent(result));
      }
    }
    catch (InterruptedException e) {
      // Reached when the sleep is interrupted, for example by shutdownNow in destroy.
      final var elapsedMs = currentTimeMillis() - startTime;
      final var elapsedSeconds = elapsedMs / SECOND_IN_MILLISECONDS;
      log.warn("Upgrade check interrupted after {} seconds", elapsedSeconds, e);
      result = new ClusterDatabaseUpgradeResult(
          String.format("Upgrade check interrupted after %d seconds", elapsedSeconds), true);
      eventManager.post(new DistributedUpgradeEvent(result));
    }
    catch (Exception e) {
      final var elapsedMs = currentTimeMillis() - startTime;
      final var elapsedSeconds = elapsedMs / SECOND_IN_MILLISECONDS;
      log.error("Failed to migrate after {} seconds", elapsedSeconds, e);
      result = new ClusterDatabaseUpgradeResult(
          String.format("An error occurred during migration after %d seconds: %s", elapsedSeconds, e.getMessage()),
          false);
    }
    finally {
      // The result stays null only if a Throwable that is not an Exception escapes the try.
      if (result != null) {
        upgradeProgressStore.setResult(result);
      }
      // Cleared on every path, so a later initiate can set the flag again.
      upgradeProgressStore.clearInProgress();
    }
  }

  private boolean haveAllResponded(final Collection<NodeHeartbeat> nodeVersions) {
    // Without a stored start time this returns false, so the loop waits until the deadline. With a
    // start time but no active nodes, allMatch is true, and the check goes on with an empty node
    // list.
    Optional<OffsetDateTime> startTime = upgradeProgressStore.getStartTime();
    // isAfter is strict, so a heartbeat stamped exactly at the start time does not count.
    return startTime.filter(offsetDateTime -> nodeVersions.stream()
            .allMatch(node -> node.heartbeatTime().isAfter(offsetDateTime)))
        .isPresent();
  }

  private boolean checkAllVersionsReceivedAndMatch(final Collection<NodeHeartbeat> nodeVersions) {
    return nodeVersions.stream().allMatch(node -> {
      Map<String, Object> nodeInfo = node.nodeInfo();
      // A node without a "version" entry fails the match, as does any string that differs from
      // this node's version.
      if (nodeInfo.containsKey("version") && nodeInfo.get("version").toString().equals(applicationVersion)) {
        return true;
      }
      return false;
    });
  }

  @Override
  public boolean requiresMigration() {
    return upgradeManager.requiresMigration();
  }

  @Override
  public boolean isInProgress() {
    return upgradeProgressStore.isInProgress();
  }

  @Override
  public Optional<ClusterDatabaseUpgradeResult> getClusterDatabaseUpgradeResult() {
    return upgradeProgressStore.getResult();
  }

  @Override
  public boolean clearResult(final boolean forceClear) {
    return upgradeProgressStore.clearResult(forceClear);
  }

  @Override
  public void destroy() {
    // shutdownNow interrupts a running check; if it is sleeping, the interrupted result is
    // recorded and the in-progress flag is cleared.
    executorService.shutdownNow();
  }
}
