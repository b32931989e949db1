package com.telralix.analytics.internal.filter;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.metrics.ThroughputRequestMeterGauge;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@WebFilter(value = "/repository/*")
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class ThroughputMetricsFilter
    extends HttpFilter
    implements AnalyticsMarker
{
  protected final Logger log = Loggers.getLogger(this);

  private final MetricRegistry metricRegistry;

  private final Counter counter;

  @Autowired
  public ThroughputMetricsFilter(final MetricRegistry metricRegistry,
      @Qualifier(value = "usage") MetricRegistry usageRegistry)
  {
    this.metricRegistry = checkNotNull(metricRegistry);
    // The counter is resolved once and held here. Because reset acts only on the main registry,
    // this count is never cleared by reset.
    this.counter = checkNotNull(usageRegistry).counter("content_request_count");
  }

  @Override
  protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException
  {
    try {
      counter.inc();
      // gauge() returns the registered gauge or creates one, so the first request after reset
      // rebuilds it.
      gauge().mark();
      if (log.isDebugEnabled()) {
        String path = req.getRequestURI();
        log.debug("Collecting analytics for request {}", path);
      }
    }
    catch (Exception e) {
      // The stack trace is passed only when debug logging is on; otherwise just the message is
      // logged.
      log.error("Error metering request {}", e.getMessage(), log.isDebugEnabled() ? e : null);
    }
    // This call sits outside the try, so metering errors never stop the request, while exceptions
    // from the chain itself still propagate.
    chain.doFilter(req, res);
  }

  @Override
  public void reset() {
    metricRegistry.remove("nexus.analytics.content_request_rates");
  }

  private ThroughputRequestMeterGauge gauge() {
    return metricRegistry
        .gauge("nexus.analytics.content_request_rates", ThroughputRequestMeterGauge::new);
  }
}
