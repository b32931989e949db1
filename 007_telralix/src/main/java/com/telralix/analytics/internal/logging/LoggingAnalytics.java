/*
 * Reports, as a metrics gauge, whether the log manager says the remote time-based rolling policy
 * is enabled. The bean is created lazily and only for the listed editions. Each read of the gauge
 * asks the injected LogManager again, so the value reflects its state at read time.
 */
package com.telralix.analytics.internal.logging;

import com.codahale.metrics.annotation.Gauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.log.LogManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Measures logging configuration changes.
 *
 */
@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class LoggingAnalytics
    implements AnalyticsMarker
{
  private final LogManager logManager;

  @Autowired
  public LoggingAnalytics(final LogManager logManager) {
    this.logManager = logManager;
  }

  /**
   * With absolute set, the gauge is registered under exactly this name, without the class name as
   * a prefix.
   */
  @Gauge(name = "nexus.analytics.logging.remote_time_based_rolling_policy.enabled", absolute = true)
  public boolean isRemoteTimeBasedRollingPolicyEnabled() {
    return logManager.isRemoteTimeBasedRollingPolicyEnabled();
  }
}
