/*
 * Turns the evaluator's per-metric results into one edition-aware utilization level that drives
 * the circuit breaker, and keeps the latest result list for readers. evaluateUsage fetches the
 * results, publishes them through an atomic reference, derives the level and passes it to the
 * breaker, then hands the same list to the usage tracker. Until the first evaluateUsage call,
 * getEvaluatorResults returns an empty immutable list.
 */
package com.telralix.analytics;

import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreaker;
import com.telralix.analytics.internal.community.UsageTracker;
import com.telralix.analytics.internal.evaluator.ContentUsageEvaluator;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud=true, community=true, pro=true)
public class ContentUsageEvaluatorManager
    extends ComponentSupport
{
  private static final String PRO_EDITION = "PRO";

  private final ContentUsageEvaluator evaluator;
  private final ContentUsageCircuitBreaker circuitBreaker;
  private final ApplicationVersion applicationVersion;
  /**
   * Other threads can read the last published list without locking, because evaluateUsage swaps in
   * a whole new list rather than editing the stored one.
   */
  private final AtomicReference<List<EvaluatorResult>> evaluatorResults =
      new AtomicReference<>(Collections.emptyList());
  private final UsageTracker usageTracker;

  @Autowired
  public ContentUsageEvaluatorManager(
      final ApplicationVersion applicationVersion,
      final ContentUsageCircuitBreaker circuitBreaker,
      final ContentUsageEvaluator evaluator,
      final UsageTracker usageTracker)
  {
    this.applicationVersion = Objects.requireNonNull(applicationVersion);
    this.circuitBreaker = Objects.requireNonNull(circuitBreaker);
    this.evaluator = Objects.requireNonNull(evaluator);
    this.usageTracker = Objects.requireNonNull(usageTracker);
  }

  public List<EvaluatorResult> getEvaluatorResults()
  {
    return evaluatorResults.get();
  }

  public void evaluateUsage()
  {
    final List<EvaluatorResult> evaluationResults = calculateEvaluatorResults();
    // Results are published before the breaker and the tracker run, so an exception from either
    // still leaves the new results visible to getEvaluatorResults.
    evaluatorResults.set(evaluationResults);
    final ContentUtilization contentUtilization = extractContentUtilization(evaluationResults);
    circuitBreaker.setUsageLevel(contentUtilization);
    usageTracker.trackUsageLimitsExceeded(evaluationResults);
  }

  private List<EvaluatorResult> calculateEvaluatorResults()
  {
    final List<EvaluatorResult> evaluationResults = evaluator.getEvaluatorResults();
    return evaluationResults;
  }

  private ContentUtilization extractContentUtilization(final List<EvaluatorResult> evaluatorResults)
  {
    // getEdition() must not return null, because equals is called on it. The checks run in order:
    // PRO returns FULL whatever the results are, HARD_THRESHOLD outranks SOFT_THRESHOLD, and
    // FREE_TIER is the fallback. Example: on a community edition, results with SOFT_THRESHOLD and
    // HARD_THRESHOLD give HARD_THRESHOLD, and an empty list gives FREE_TIER.
    if (applicationVersion.getEdition().equals(PRO_EDITION)) {
      return ContentUtilization.FULL;
    }
    else if (evaluatorResults.stream()
        .anyMatch(it -> it.getUtilization() == ContentUtilization.HARD_THRESHOLD))
    {
      return ContentUtilization.HARD_THRESHOLD;
    }
    else if (evaluatorResults.stream()
        .anyMatch(it -> it.getUtilization() == ContentUtilization.SOFT_THRESHOLD))
    {
      return ContentUtilization.SOFT_THRESHOLD;
    }
    return ContentUtilization.FREE_TIER;
  }
}
