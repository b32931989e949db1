/*
 * Reports content selector usage as gauges. These are the total number of selectors, the number of
 * selectors with coordinates, the number of JEXL selectors, and how many selectors are referenced
 * by privileges. The privilege-based counts scan every privilege from the security system and are
 * cached for five minutes. The selector-based counts call selectorManager.browse() on each read.
 */
package com.telralix.analytics.internal;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.base.Preconditions;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.selector.SelectorConfiguration;
import org.sonatype.nexus.selector.SelectorManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentSelectorAnalytics
    implements AnalyticsMarker
{
  private final SelectorManager selectorManager;

  private final SecuritySystem securitySystem;

  @Autowired
  public ContentSelectorAnalytics(
      final SelectorManager selectorManager,
      final SecuritySystem securitySystem)
  {
    this.selectorManager = Preconditions.checkNotNull(selectorManager);
    this.securitySystem = Preconditions.checkNotNull(securitySystem);
  }

  @Gauge(name = "nexus.analytics.content_selector_count", absolute = true)
  public long count() {
    return selectorManager.browse().size();
  }

  @CachedGauge(name = "nexus.analytics.content_selector_in_use_count", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public long inUseCount() {
    // Keeps only privileges of type "repository-content-selector" and reads their contentSelector
    // property. distinct ensures that a selector named by several privileges is counted once.
    return securitySystem.listPrivileges().stream()
        .filter(privilege -> "repository-content-selector".equals(privilege.getType()))
        .map(privilege -> privilege.getPrivilegeProperty("contentSelector"))
        .distinct()
        .count();
  }

  @Gauge(name = "nexus.analytics.content_selector_with_coordinates_count", absolute = true)
  public long coordinatesCount() {
    return selectorManager.browse().stream()
        .filter(SelectorConfiguration::hasCoordinates)
        .count();
  }

  @CachedGauge(name = "nexus.analytics.content_selector_with_coordinates_in_use_count", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public long coordinatesInUseCount() {
    // Resolves each referenced name through findByName and drops names with no matching selector.
    // There is no distinct step here, so two privileges that point at the same selector with
    // coordinates count as 2.
    return securitySystem.listPrivileges().stream()
        .filter(privilege -> "repository-content-selector".equals(privilege.getType()))
        .map(privilege -> privilege.getPrivilegeProperty("contentSelector"))
        .map(selectorManager::findByName)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .filter(SelectorConfiguration::hasCoordinates)
        .count();
  }

  @Gauge(name = "nexus.analytics.content_selector_jexl_count", absolute = true)
  public long jexlCount() {
    // The type comparison is exact, so only a type of "jexl" is counted.
    return selectorManager.browse().stream()
        .filter(selectorConfiguration -> "jexl".equals(selectorConfiguration.getType()))
        .count();
  }
}
