/*
 * Stand-in for the host's content usage metrics: counts the components of the server in the "usage" registry's
 * counter component_total_count, up on each component created and down on each deleted (the count of the stored
 * components is added to it at start by the content usage plugin).
 */
package org.sonatype.nexus.repository.content.internal;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.Subscribe;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.content.event.component.ComponentCreatedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentDeletedEvent;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ComponentCountUsageMetric
    implements EventAware
{
  static final String COMPONENT_TOTAL_COUNT = "component_total_count";

  private final MetricRegistry usageMetricRegistry;

  public ComponentCountUsageMetric(@Qualifier("usage") final MetricRegistry usageMetricRegistry) {
    this.usageMetricRegistry = usageMetricRegistry;
  }

  @Subscribe
  public void on(final ComponentCreatedEvent event) {
    usageMetricRegistry.counter(COMPONENT_TOTAL_COUNT).inc();
  }

  @Subscribe
  public void on(final ComponentDeletedEvent event) {
    usageMetricRegistry.counter(COMPONENT_TOTAL_COUNT).dec();
  }
}
