package com.telralix.analytics.internal.outbound;

import com.codahale.metrics.annotation.Gauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Analytics marker for outbound request metrics.
 * Tracks counts of outbound HTTP requests by format, repository type, and HTTP method.
 */
@Lazy
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class OutboundRequestAnalyticsMarker
    implements AnalyticsMarker
{
  private final OutboundRequestMetricCollector collector;

  @Autowired
  public OutboundRequestAnalyticsMarker(final OutboundRequestMetricCollector collector) {
    this.collector = collector;
  }

  /**
   * Returns outbound request counts by format::type::method since last reset.
   * Key format: "format::type::method" (e.g., "maven2::proxy::GET")
   * Value: count of requests
   */
  @Gauge(name = "nexus.analytics.outbound_request_count", absolute = true)
  public Map<String, Long> getOutboundRequestCounts() {
    // Without a collector the gauge still reports, as an empty map.
    if (collector == null) {
      return Collections.emptyMap();
    }
    // Reading does not reset, so counts keep accumulating until reset() runs.
    return collector.getCounts();
  }

  @Override
  public void reset() {
    if (collector != null) {
      // The returned snapshot is discarded. Requests recorded between the last gauge read and this
      // call are never reported.
      collector.getAndReset();
    }
  }
}
