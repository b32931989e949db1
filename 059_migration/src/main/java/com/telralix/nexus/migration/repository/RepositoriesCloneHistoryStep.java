/*
 * Migration step in the FINISH phase that clones IQ violation histories for the selected
 * repositories once the changelog purge step is satisfied. On run it asks the firewall facade to
 * prepare clone requests. It then loops: the facade processes the requests, changed ones are
 * logged, and completed and recovering requests are counted. Status and progress are then updated
 * and the step sleeps, until every request is completed or the step is aborted. Each pass replaces
 * the request list with the facade's result, and both counters derive from that list.
 */
package com.telralix.nexus.migration.repository;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.firewall.FirewallCloneRequest;
import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migration.plan.Step;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.upgrade.plan.Dependency;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Clones IQ violation histories for the selected repositories.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(RepositoriesCloneHistoryStep.TYPE_NAME)
@Scope("prototype")
public class RepositoriesCloneHistoryStep
    extends RepositoryStepSupport
{
  public static final String TYPE_NAME = "migration.clone-history";

  private final FirewallMigrationFacade firewallMigrationFacade;

  /**
   * Pause between processing passes, 15 seconds by default; tests can shorten it through setDelay.
   */
  private Time delay = Time.seconds(15);

  /**
   * Number of requests whose status was COMPLETED after the latest pass.
   */
  private long completed;

  /**
   * Number of requests recovering from a failure after the latest pass; they are not counted as
   * completed.
   */
  private long failures;

  /**
   * Null until prepareForCloning runs, then replaced by every runOnce.
   */
  private List<FirewallCloneRequest> requests;

  @Inject
  public RepositoriesCloneHistoryStep(final FirewallMigrationFacade firewallMigrationFacade) {
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  /**
   * Test hook so the loop does not wait the full delay between passes.
   */
  @VisibleForTesting
  void setDelay(Time delay) {
    this.delay = delay;
  }

  @Override
  protected void doConfigure(final Map<String,Object> config) {
    this.phase = "FINISH";
    // Raw cast: a missing entry gives null and the element types are not checked.
    this.selectedRepositories = (List) config.get("selectedRepositories");
    this.name = "Clone violation histories";
  }

  /**
   * Replaces any parent dependencies with just this one, since the parent's doInit is not called.
   */
  @Override
  protected void doInit() {
    // must run after the changelog has been purged
    dependencies.add(ChangelogPurgeStep.purged());
  }

  @Override
  protected void doRun() throws InterruptedException {
    // skip this step entirely if aborted
    if (isAborted()) {
      // Aborting before the run starts means no clone requests are prepared at all.
      return;
    }

    prepareForCloning();

    // Abort is checked only between passes, so a running pass finishes before the loop stops.
    while (!isAborted()) {
      runOnce();
      updateStatus();

      // Failed requests never count as completed, so the loop keeps retrying them; with no
      // requests, 0 equals 0 and it returns after one pass.
      if (completed == requests.size()) {
        return;
      }

      // An interrupt during the sleep propagates out of doRun as InterruptedException.
      delay.sleep();
    }
  }

  protected void prepareForCloning() {
    this.requests = firewallMigrationFacade.prepareCloning(selectedRepositories);
    this.completed = 0;
    this.failures = 0;
  }

  protected void runOnce() {
    // The facade returns the updated list, which becomes the input of the next pass.
    this.requests = firewallMigrationFacade.processCloning(requests);

    requests.forEach(this::maybeLogMessagesFor);

    // count the number that have completed
    completed = requests.stream().filter(r -> FirewallCloneRequest.Status.COMPLETED.equals(r.getStatus())).count();
    failures = requests.stream().filter(FirewallCloneRequest::isRecoveringFromFailure).count();
  }

  protected void updateStatus() {
    // E.g. 3 completed of 5 with 1 recovering gives "Processed 3 of 5 repositories, 1 failures".
    setStatus(String.format("Processed %d of %d repositories, %d failures", completed, requests.size(), failures));

    // Checked first because 0 divided by 0 as floats would report NaN.
    if (requests.isEmpty()) {
      // no selected repos, report as fully complete
      setComplete(1.0f);
    }
    else {
      // E.g. 3 completed of 5 gives 0.6.
      setComplete(((float) completed) / requests.size());
    }
  }

  /**
   * Only requests flagged as changed are logged, so a request that stays in the same state is not
   * reported again on every pass.
   */
  protected void maybeLogMessagesFor(FirewallCloneRequest request) {
    // only report status for requests that have changed
    if (!request.isChanged()) {
      return;
    }

    // Any status other than those listed is not logged.
    switch (request.getStatus()) {
      case COMPLETED:
        logCompleted(request);
        break;
      case FAILED:
      case IO_ERROR_CLONING:
      case IO_ERROR_POLLING:
        logFailureWithRetry(request);
        break;
      default:
        break;
    }
  }

  protected void logCompleted(FirewallCloneRequest request) {
    log.info("Repository {} completed IQ violation history cloning", request.getRepository().getName());
    progressLog.add("Repository %s completed IQ violation history cloning", request.getRepository().getName());
  }

  protected void logFailureWithRetry(FirewallCloneRequest request) {
    String repositoryName = request.getRepository().getName();
    String statusMessage = statusMessageFor(request);
    // Whole seconds from now until the retry time, e.g. a retry 40 seconds ahead logs 40 seconds;
    // the result is negative if that time has already passed.
    Time waitTime = Time.seconds(Seconds.secondsBetween(DateTime.now(), request.getRetryAt()).getSeconds());
    log.warn("Repository {} has status {}, will retry in {}",
        repositoryName, statusMessage, waitTime);
    progressLog
        .add("Repository %s has status %s, will retry in %s", repositoryName, statusMessage, waitTime);
  }

  protected String statusMessageFor(FirewallCloneRequest request) {
    if (request.getMessage() != null) {
      // Joins the status, then " with message ", then the request's message.
      return request.getStatus() + " with message " + request.getMessage();
    }
    else {
      return request.getStatus().toString();
    }
  }

  /**
   * Clone operations have completed (either by all passing or all failing).
   */
  public static Dependency<Step> cloneViolationHistory() {
    // Satisfied by any RepositoriesCloneHistoryStep instance, whatever its phase.
    return new Dependency<Step>() {
      @Override
      public boolean satisfiedBy(final Step other) {
        return other instanceof RepositoriesCloneHistoryStep;
      }

      @Override
      public String toString() {
        return "REPOSITORY-CLONE-HISTORY";
      }
    };
  }
}
