package com.telralix.analytics.proxy;

import com.codahale.metrics.annotation.Gauge;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.proxy.ProxyCacheHitEvent;
import org.sonatype.nexus.repository.proxy.ProxyRequestEvent;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Component to keep track of Pull replication Analytics related metrics
 */
@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class PullReplicationAnalytics
    extends ComponentSupport
    implements AnalyticsMarker, EventAware
{

  public static final String REMOTE_UNAVAILABLE = "Remote-Unavailable";

  /**
   * The number of client proxy requests attempted since the last analytics ping
   */
  public static final String CLIENT_REQUEST_COUNT = "total_client_requests";

  /**
   * The number of preemptive replication requests attempted since the last analytics ping
   */
  public static final String PREEMPTIVE_REQUEST_COUNT = "total_preemptive_requests";

  /**
   * The number of client proxy requests served from the local cache since the last analytics ping
   */
  public static final String CLIENT_CACHE_HIT_COUNT = "cache_hit_count";

  /**
   * The percentage of client proxy requests served from the local cache since the last analytics ping
   */
  public static final String PERCENT_CLIENT_CACHE_HITS = "percent_client_cache_hits";

  /**
   * Map to track errors which occur related to proxy replications
   */
  private final Map<String, Integer> replicationErrorCount = new ConcurrentHashMap<>();

  /**
   * Map to track pull replication formats and type usage
   */
  private final Map<String, Map<String, Integer>> requestCount = new ConcurrentHashMap<>();

  /**
   * Returns one map per format holding "format" and "metrics". In metrics, cache_hit_count is
   * replaced by percent_client_cache_hits, rounded to two decimals. Example: 1 hit of 3 client
   * requests gives 33.33; 1 of 4 gives 25.0.
   */
  @Gauge(name = "nexus.analytics.proxy_metrics_by_format", absolute = true)
  public List<Map<String, Object>> getMetricsByFormat() {
    return requestCount.entrySet()
        .stream()
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            e -> {
              Map<String, Number> transformed = new HashMap<>();
              Map<String, Integer> source = e.getValue();
              source.forEach((key, value) -> {
                // The raw hit count never appears in the output, and preemptive requests are not
                // part of the percentage.
                if (key.equals(CLIENT_CACHE_HIT_COUNT)) {
                  // Calculate percentage
                  double hitPercentage = (source.get(CLIENT_CACHE_HIT_COUNT).doubleValue()
                      / source.get(CLIENT_REQUEST_COUNT).doubleValue()) * 100.0;
                  // Report the percentage in place of the raw hit count
                  transformed.put(PERCENT_CLIENT_CACHE_HITS, (double)Math.round(hitPercentage * 100) / 100);
                }
                else {
                  // Request counts are passed through as plain integers.
                  transformed.put(key, value);
                }
              });
              return transformed;
            }
        ))
        .entrySet()
        .stream()
        .map(e -> toFormatMetricsMap(e.getKey(), e.getValue()))
        .collect(Collectors.toList());
  }

  private Map<String, Object> toFormatMetricsMap(final String format, final Map<String, Number> metrics)
  {
    return ImmutableMap.of("format", format,
                           "metrics", metrics);

  }

  /**
   * A replication request counts as preemptive; any other request counts as a client request.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final ProxyRequestEvent proxyRequestEvent) {
    String format = proxyRequestEvent.getFormat();
    log.trace("onProxyRequestEvent: {}, repl: {}", format, proxyRequestEvent.isReplication());
    if (proxyRequestEvent.isReplication()) {
      incrementCount(format, PREEMPTIVE_REQUEST_COUNT);
    }
    else{
      incrementCount(format, CLIENT_REQUEST_COUNT);
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final ProxyCacheHitEvent proxyCacheHitEvent) {
    log.trace("onProxyCacheHit: {}, repl: {}", proxyCacheHitEvent.getFormat(), proxyCacheHitEvent.isReplication());
    // Replication cache hits are ignored, so the percentage compares client hits with client
    // requests only.
    if (!proxyCacheHitEvent.isReplication()) {
      incrementCount(proxyCacheHitEvent.getFormat(), CLIENT_CACHE_HIT_COUNT);
    }
  }

  private void incrementCount(final String format, final String countType) {
    // computeIfAbsent plus merge on concurrent maps keeps increments from being lost when events
    // arrive concurrently.
    requestCount.computeIfAbsent(format, f -> new ConcurrentHashMap<>())
        .merge(countType, 1, Integer::sum);
  }

  @Gauge(name = "nexus.analytics.replication_proxy_error_counts", absolute = true)
  public List<Map<String, Object>> getErrorCount() {
    return replicationErrorCount.entrySet()
        .stream()
        .map(e -> toErrorCountMap(e.getKey(), e.getValue()))
        .collect(Collectors.toList());
  }

  private Map<String, Object> toErrorCountMap(final String errorCode, final Integer count)
  {
    return ImmutableMap.of("error_code", errorCode,
                           "count", count);

  }

  /**
   * Drops every format and error code. The next event for a key starts again at 1.
   */
  @Override
  public void reset() {
    log.trace("Analytics Reset");
    replicationErrorCount.clear();
    requestCount.clear();
  }

  /**
   * Increment the count for a particular proxy replication error
   */
  public void incrementErrorCount(int errorCode) {
    // Codes below 400 are not recorded.
    if (errorCode >= 400) {
      incrementErrorCount(String.valueOf(errorCode));
    }
  }

  /**
   * Increment the count for a particular proxy replication error, or create a new entry
   */
  public void incrementErrorCount(String errorCode) {
    // Accepts any key, including non-numeric ones such as REMOTE_UNAVAILABLE.
    replicationErrorCount.merge(errorCode, 1, Integer::sum);
  }

}
