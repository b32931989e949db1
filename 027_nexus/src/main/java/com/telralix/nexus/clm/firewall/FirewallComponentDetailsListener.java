/*
 * Answers two kinds of firewall events from the event bus. Catalog-date lookups go through
 * ComponentDetailService, and quarantine evaluations go through a REST client chosen by repository
 * name. Both handlers may run concurrently. They share one fair semaphore sized by
 * nexus.firewall.request.limit (default 100), so at most that many outbound calls run at once and
 * any further callers block. Shared counters track waiting and in-progress calls, and a debug line
 * reports them at most once every 10 seconds. Each handler completes the event's result normally
 * on success, or exceptionally on the exceptions it catches.
 */
package com.telralix.nexus.clm.firewall;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList.RepositoryComponentEvaluationDataRequest;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.vulnerability.service.ClmService;
import com.telralix.nexus.clm.vulnerability.service.ComponentDetailService;

import jakarta.inject.Provider;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.firewall.event.ComponentDetailsRequest;
import org.sonatype.nexus.repository.firewall.event.QuarantineComponentsRequestEvent;
import org.sonatype.nexus.repository.firewall.event.QuarantineComponentsRequestEvent.FirewallComponent;
import org.sonatype.nexus.repository.vulnerability.exceptions.InternalException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handler for retrieving component catalog dates and quarantine evaluations from IQ
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallComponentDetailsListener
    extends ComponentSupport
    implements EventAware
{
  private final ComponentDetailService componentDetailService;

  /**
   * A ClmService is resolved through this provider on each catalog-date event, not once at
   * construction.
   */
  private final Provider<ClmService> clmServiceProvider;

  private final RestClientProvider restClientProvider;

  /**
   * Limits the number of requests/threads we start on the way to IQ
   */
  private final Semaphore semaphore;

  /**
   * Incremented before blocking on the semaphore. Decremented once the permit is acquired or the
   * wait is interrupted.
   */
  private final AtomicLong waitingRequestCount = new AtomicLong();

  /**
   * Incremented after a permit is acquired and decremented on release, so it roughly tracks
   * permits in use.
   */
  private final AtomicInteger inProgressRequestCount = new AtomicInteger();

  /**
   * Read and written only inside synchronized(this). The starting value of 0 means the first call
   * always logs.
   */
  private long lastRequestLogTime = 0;

  @Autowired
  public FirewallComponentDetailsListener(
      final ComponentDetailService componentDetailService,
      final Provider<ClmService> clmServiceProvider,
      final RestClientProvider restClientProvider,
      @Value("${nexus.firewall.request.limit:100}") final int requestLimit)
  {
    this.componentDetailService = componentDetailService;
    this.clmServiceProvider = clmServiceProvider;
    this.restClientProvider = restClientProvider;

    log.debug("FirewallComponentDetailsListener instantiated with request limit of {}", requestLimit);

    // fair semaphore
    this.semaphore = new Semaphore(requestLimit, true);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final ComponentDetailsRequest event) {
    // Set only after acquire returns, so the finally block never releases a permit that was not
    // taken. Releasing one would raise the limit above the configured value.
    boolean acquired = false;
    try {
      log.trace("Acquiring permit for ComponentDetailsRequest");
      acquireSemaphore();
      acquired = true;

      Map<String, Date> details = componentDetailService.getCatalogDates(clmServiceProvider.get(),
          event.getPackageUrls());

      log.trace("Catalog dates for component {} versions => {}", event.getName(), details);
      // A successful lookup completes the result with a map of catalog dates.
      event.getResult().complete(details);
    }
    catch (InternalException | InterruptedException e) {
      // Only InternalException and interruption are caught. In both cases the waiter receives the
      // exception rather than waiting forever.
      log.error("Error getting component details for '{}'", event.getName(), e);
      event.getResult().completeExceptionally(e);
    }
    finally {
      if (acquired) {
        releaseSemaphore();
      }
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final QuarantineComponentsRequestEvent event) {
    boolean acquired = false;
    try {
      log.trace("Acquiring permit for QuarantineComponentsRequest");
      acquireSemaphore();
      acquired = true;

      // The request list keeps the event's component order. filterQuarantined relies on this when
      // it maps result indexes back to paths.
      RepositoryComponentEvaluationDataRequestList
          requestList = newRequestList(event.getRepository().getFormat(), event.getComponents(), "reevaluation");

      // The guard skips building the path list when trace logging is off.
      if (log.isTraceEnabled()) {
        log.trace("Evaluating component metadata for {}",
            event.getComponents().stream().map(FirewallComponent::getPath).collect(Collectors.toList()));
      }

      // The client is looked up per repository name, so each evaluation uses the client for the
      // repository that raised the event.
      RepositoryComponentEvaluationDataList result = restClientProvider.getRepositoryClient(
          event.getRepository().getName()).evaluateComponentMetadata(requestList);

      event.getResult().complete(filterQuarantined(requestList, result));
    }
    catch (IOException | InterruptedException e) {
      // Logs only the exception message, without the stack trace, then fails the result.
      log.error("Error evaluating component metadata for {} {}",
          event.getComponents().stream().map(FirewallComponent::getPath).collect(Collectors.toList()), e.getMessage());
      event.getResult().completeExceptionally(e);
    }
    finally {
      if (acquired) {
        releaseSemaphore();
      }
    }
  }

  private RepositoryComponentEvaluationDataRequestList newRequestList(
      final Format format,
      final List<FirewallComponent> components,
      final String cause)
  {
    // The cause string "reevaluation" is passed into the request list.
    RepositoryComponentEvaluationDataRequestList requestList = new RepositoryComponentEvaluationDataRequestList(cause);
    for (FirewallComponent component : components) {
      // Each request entry carries the format's value, the component path and its hash. Entries
      // are appended in order, so entry i corresponds to component i.
      requestList.components.add(
          new RepositoryComponentEvaluationDataRequest(format.getValue(), component.getPath(), component.getHash()));
    }
    return requestList;
  }

  private List<String> filterQuarantined(
      final RepositoryComponentEvaluationDataRequestList requestList,
      final RepositoryComponentEvaluationDataList result)
  {
    // Keeps only results flagged quarantine and turns each one back into a path through its
    // requestIndex. For example, with requests [a, b, c] and results {index 2, quarantine}, {index
    // 0, not quarantined}, the output is ["c"].
    return result.componentEvalResults.stream()
        .filter(d -> d.quarantine)
        .map(d -> requestList.components.get(d.requestIndex).pathname)
        .collect(Collectors.toList());
  }

  /**
   * Acquires the semaphore permit, with some logging for tracking purposes
   */
  @VisibleForTesting
  void acquireSemaphore() throws InterruptedException {
    // The counter is raised before blocking, so the queue length logged by other threads includes
    // this caller.
    waitingRequestCount.incrementAndGet();
    try {
      semaphore.acquire();
    }
    catch (InterruptedException e) {
      // Undoes the increment when the wait is interrupted, so the waiting count does not drift
      // upward.
      waitingRequestCount.decrementAndGet();
      throw e;
    }
    // Moves this caller from waiting to in progress and logs the updated values. For example, with
    // 3 waiting and 5 running, a successful acquire logs in-progress 6 and queue 2.
    logRequestQueueTimeLimited(inProgressRequestCount.incrementAndGet(), waitingRequestCount.decrementAndGet());
  }

  /**
   * Releases the semaphore and updates counters
   */
  @VisibleForTesting
  void releaseSemaphore() {
    // The permit is returned before the counter drops, so another thread can briefly see an
    // in-progress count one higher.
    semaphore.release();
    inProgressRequestCount.decrementAndGet();
  }

  @VisibleForTesting
  void logRequestQueueTimeLimited(final int currentRequests, final long queueLength) {
    // Limit the frequency of request logging
    long currentTime = System.currentTimeMillis();
    // Only the check-and-set of the timestamp is locked, so exactly one concurrent caller per
    // window logs. For example, with the last log at T, a call at T+4000 ms returns early, and a
    // call at T+10000 ms logs and resets the timestamp.
    synchronized (this) {
      if (lastRequestLogTime + 10000 > currentTime) { // 10 seconds
        return;
      }
      lastRequestLogTime = currentTime;
    }
    log.debug("Firewall outbound requests - In Progress: {}, Queue length: {}", currentRequests, queueLength);
  }
}
