/*
 * Reports, as one gauge, how many enabled capabilities exist for each capability type. The counts
 * are read fresh from the capability registry each time the gauge is evaluated.
 */
package com.telralix.analytics.internal.system;

import com.codahale.metrics.annotation.Gauge;
import com.google.common.collect.ImmutableMap;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonatype.nexus.capability.CapabilityRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Tally of capabilities in the system (by type) that are in the enabled state.
 */
@Lazy
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class CapabilityAnalytics
    implements AnalyticsMarker
{
  private final CapabilityRegistry capabilityRegistry;

  @Autowired
  public CapabilityAnalytics(final CapabilityRegistry capabilityRegistry) {
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
  }

  /**
   * absolute = true keeps the gauge name exactly as written instead of prefixing it with the class
   * name.
   */
  @Gauge(name = "nexus.analytics.capabilities_enabled", absolute = true)
  public List<Map<String, ?>> getEnabledCapabilities() {
    // Disabled capabilities are dropped before grouping, so a type whose capabilities are all
    // disabled gets no entry rather than a zero count. The grouping collects lists, and the second
    // collect replaces each list with its size as an Integer.
    Map<String, Integer> countsByType = capabilityRegistry.getAll().stream()
        .filter(capabilityReference -> capabilityReference.context().isEnabled())
        .collect(Collectors.groupingBy(
            capabilityReference -> capabilityReference.context().type().toString()
        ))
        .entrySet().stream()
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            entry -> entry.getValue().size()
        ));

    // Each type becomes an immutable {type, count} map. For example, three enabled capabilities of
    // one type and one of another give two maps with counts 3 and 1, in no fixed order. With
    // nothing enabled, the list is empty.
    return countsByType.entrySet().stream()
        .map(entry -> ImmutableMap.of(
            "type", entry.getKey(),
            "count", entry.getValue()
        ))
        .collect(Collectors.toList());
  }
}
