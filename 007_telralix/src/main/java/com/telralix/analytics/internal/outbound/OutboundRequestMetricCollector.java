package com.telralix.analytics.internal.outbound;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.httpclient.OutboundRequestMetricRecorder;
import org.springframework.stereotype.Component;

/**
 * Collects outbound request metrics for analytics.
 * Thread-safe counter that tracks outbound HTTP requests by format, repository type, and HTTP method.
 */
@Component
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class OutboundRequestMetricCollector
    implements OutboundRequestMetricRecorder
{
  private static final Logger log = LoggerFactory.getLogger(OutboundRequestMetricCollector.class);

  private static final String KEY_SEPARATOR = "::";

  private final ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<>();

  /**
   * Records an outbound request metric.
   *
   * @param format         the repository format (e.g., "maven2", "npm")
   * @param repositoryType the repository type (e.g., "proxy")
   * @param httpMethod     the HTTP method (e.g., "GET", "POST")
   */
  @Override
  public void record(final String format, final String repositoryType, final String httpMethod) {
    // Incomplete calls are dropped instead of being counted under keys containing "null".
    if (format == null || repositoryType == null || httpMethod == null) {
      log.debug("Skipping outbound request metric - missing required field: format={}, type={}, method={}",
          format, repositoryType, httpMethod);
      return;
    }

    String key = buildKey(format, repositoryType, httpMethod);
    // computeIfAbsent creates a single counter per key even under concurrent first calls. Keys are
    // never removed, only zeroed.
    counters.computeIfAbsent(key, k -> new AtomicLong(0)).incrementAndGet();

    if (log.isTraceEnabled()) {
      log.trace("Recorded outbound request: {}", key);
    }
  }

  /**
   * Returns a snapshot of all counters and resets them to zero.
   * Only returns non-zero values.
   *
   * @return map of "format::type::method" to count
   */
  public Map<String, Long> getAndReset() {
    // Empty only before the first record. After a reset the keys remain with zero values.
    if (counters.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<String, Long> snapshot = new HashMap<>();
    counters.forEach((key, counter) -> {
      // getAndSet reads and zeroes atomically, so an increment lands either in this snapshot or
      // the next, never lost or counted twice.
      long value = counter.getAndSet(0);
      // Zero counters are left out, so keys with no requests since the last reset are not
      // reported.
      if (value > 0) {
        snapshot.put(key, value);
      }
    });

    if (!snapshot.isEmpty()) {
      log.debug("Collected {} outbound request metrics with {} total requests",
          snapshot.size(),
          snapshot.values().stream().mapToLong(Long::longValue).sum());
    }

    return snapshot;
  }

  /**
   * Returns a non-resetting snapshot of the current counters.
   * Only returns non-zero values.
   *
   * @return map of "format::type::method" to count
   */
  public Map<String, Long> getCounts() {
    if (counters.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<String, Long> snapshot = new HashMap<>();
    counters.forEach((key, counter) -> {
      // Each counter is read separately, so the snapshot may mix values from slightly different
      // moments.
      long value = counter.get();
      if (value > 0) {
        snapshot.put(key, value);
      }
    });
    return snapshot;
  }

  private String buildKey(final String format, final String repositoryType, final String httpMethod) {
    // For example "maven2", "proxy", "GET" give "maven2::proxy::GET". A field containing "::"
    // would make keys ambiguous.
    return format + KEY_SEPARATOR + repositoryType + KEY_SEPARATOR + httpMethod;
  }
}
