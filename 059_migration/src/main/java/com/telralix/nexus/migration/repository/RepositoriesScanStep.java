/*
 * Polls the remote agent until every repository chosen for migration reports a finished scan.
 * Configuration takes the repository list and init copies it into a working set. The run loop then
 * asks the agent for each remaining repository's status, drops the finished ones, refreshes the
 * progress text and fraction, and sleeps between rounds. A missing, unknown, cancelled or failed
 * status stops the run with an IllegalStateException. The loop also ends on abort, which includes
 * a stop request that stopProcessing makes when force-continue is enabled.
 */
package com.telralix.nexus.migration.repository;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.client.RepositoryMigrationClient;
import com.telralix.nexus.migration.client.xo.RepositoryMigrationStatusXO;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * A step that waits until the remote agent has finished scanning the selected repositories.
 *
 */

@Scope("prototype")
@Component
@Qualifier(RepositoriesScanStep.TYPE_NAME)
@ConditionalOnEdition(pro = true, community = true)
public class RepositoriesScanStep
    extends RepositoryStepSupport
{
  public static final String TYPE_NAME = "migration.repositories-scan";

  /**
   * Pause between polling rounds; 15 seconds unless replaced through setDelay.
   */
  private Duration delay = Duration.ofSeconds(15);

  private final RepositoryMigrationClient repositoryMigrationClient;

  private final MigrationService migrationService;

  /**
   * Number of repositories seen as FINISHED; each one is counted once because doRun removes it
   * from repositoriesToScan in the same round.
   */
  @VisibleForTesting
  int scannedRepositoriesCount;

  /**
   * Working set of repositories still waiting for a finished scan; doInit fills it and doRun
   * shrinks it.
   */
  @VisibleForTesting
  Set<String> repositoriesToScan = new HashSet<>();

  /**
   * Set by stopProcessing; it makes isAborted return true and adds a prefix to the status text.
   */
  private AtomicBoolean stopProcessing = new AtomicBoolean(false);

  @Inject
  public RepositoriesScanStep(
      final RepositoryMigrationClient repositoryMigrationClient,
      final MigrationService migrationService)
  {
    this.repositoryMigrationClient = checkNotNull(repositoryMigrationClient);
    this.migrationService = checkNotNull(migrationService);
  }

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  @Override
  protected void doInit() {
    // Works on a copy so repositories can be removed as they finish, while selectedRepositories
    // still gives the total used in updateStatus.
    repositoriesToScan.addAll(selectedRepositories);
  }

  @Override
  protected void doConfigure(final Map<String, Object> config) {
    this.phase = "SYNC";
    // The config must hold this list, because the next line reads its size.
    this.selectedRepositories = (List<String>) config.get("selectedRepositories");
    this.name = "Scan " + selectedRepositories.size() + " repositories";
  }

  @Override
  protected void doRun() throws InterruptedException {
    // Publishes the initial 0-of-N status before the first poll.
    updateStatus();
    while (true) {
      if (repositoriesToScan.isEmpty() || isAborted()) {
        break;
      }
      // The filter has side effects: checkRepositoryStatus adds to the counter for each finished
      // repository, and it may throw, which ends the step.
      List<String> toRemove = repositoriesToScan.stream()
          .filter(this::checkRepositoryStatus)
          .toList();
      // The status is published again only when at least one repository finished in this round.
      if (repositoriesToScan.removeAll(toRemove)) {
        updateStatus();
      }
      // There is no sleep once the last repository finishes or an abort arrives, so the step ends
      // without a trailing delay.
      if (!repositoriesToScan.isEmpty() && !isAborted()) {
        sleep();
      }
    }

    if (stopProcessing.get()) {
      log.info("Repository scanning stopped prior to completion");
    }
  }

  @VisibleForTesting
  void setDelay(final Duration delay) {
    this.delay = delay;
  }

  @VisibleForTesting
  void sleep() throws InterruptedException {
    Thread.sleep(delay.toMillis());
  }

  @Override
  public boolean isAborted() {
    if (stopProcessing.get() || super.isAborted()) {
      return true;
    }
    return false;

  }

  /**
   * Reports whether the step may be left behind. With force-continue enabled it tells the loop to
   * stop and returns true; otherwise it returns true only when the step's state is already
   * COMPLETED.
   */
  public boolean stopProcessing() {
    if (migrationService.isForceContinueEnabled()) {
      stopProcessing.set(true);
      return true;
    }
    return "COMPLETED".equals(getState());
  }

  private void updateStatus() {
    // For example, 3 finished out of 4 selected gives "Scanned 3 of 4 repositories" and a
    // completion of 0.75. An empty selection reports 1 instead of dividing by zero.
    String newStatus = "Scanned %s of %s repositories".formatted(scannedRepositoriesCount, selectedRepositories.size());
    if (stopProcessing.get()) {
      newStatus = "Scanning Stopped. " + newStatus;
    }
    this.setStatus(newStatus);
    this.setComplete(selectedRepositories.isEmpty() ? 1f : (float) scannedRepositoriesCount / selectedRepositories.size());
    log.debug("{}, remaining repositories: {}", newStatus, repositoriesToScan);
  }

  private boolean checkRepositoryStatus(final String repository) {
    // Once the step is aborted, the rest of the round's repositories are skipped without calling
    // the agent.
    if (isAborted()) {
      return false;
    }

    RepositoryMigrationStatusXO repositoryMigrationStatus = repositoryMigrationClient.status(migrationService.getAssistant(), repository);
    checkState(repositoryMigrationStatus != null, "Failed to fetch repository status from remote agent");

    Optional<RepositoryScanStatus> scanStatus =
        Enums.getIfPresent(RepositoryScanStatus.class, repositoryMigrationStatus.getScanStatus());
    checkState(scanStatus.isPresent(), "Unexpected status " + repositoryMigrationStatus.getScanStatus());

    RepositoryScanStatus scanStatusCode = scanStatus.get();
    checkState(scanStatusCode != RepositoryScanStatus.CANCELLED, "Scan cancelled");
    checkState(scanStatusCode != RepositoryScanStatus.FAILED, "Scan failed");

    // Any other known status keeps the repository in the set for the next round.
    if (scanStatusCode == RepositoryScanStatus.FINISHED) {
      scannedRepositoriesCount++;
      return true;
    }
    return false;
  }

}
