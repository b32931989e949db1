/*
 * Listens for UsageMetricsAggregatedEvent on the event bus in the cloud, community and pro
 * editions. Each event triggers a full content-usage evaluation through
 * ContentUsageEvaluatorManager. Any exception is caught and logged at error level, so a failed
 * evaluation does not propagate to the event dispatcher.
 */
package com.telralix.analytics.internal.contentusage;

import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.ContentUsageEvaluatorManager;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Objects;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.UsageMetricsAggregatedEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(
    cloud = true,
    community = true,
    pro = true
)
public class UsageMetricsAggregatedEventListener
    extends ComponentSupport
    implements EventAware
{
  private final ContentUsageEvaluatorManager contentUsageEvaluatorManager;

  @Autowired
  public UsageMetricsAggregatedEventListener(final ContentUsageEvaluatorManager contentUsageEvaluatorManager)
  {
    this.contentUsageEvaluatorManager = Objects.requireNonNull(contentUsageEvaluatorManager);
  }

  /**
   * The event's fields are never read; its arrival alone triggers evaluation.
   */
  @Subscribe
  public void onUpdateEvaluatorResultsEvent(final UsageMetricsAggregatedEvent event) {
    try {
      contentUsageEvaluatorManager.evaluateUsage();
      // Logged only when evaluateUsage returns without throwing.
      log.debug("Content usage evaluation completed successfully.");
    } catch (Exception e) {
      log.error("Failed to evaluate content usage.", e);
    }
  }
}
