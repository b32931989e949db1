/*
 * Tracks REST request counts and mean rates for each pair of HTTP method and URI. The public mark
 * joins method and uri with "::" into a key and marks a meter that is created the first time that
 * key is seen. getValue splits each key back into method and uri and reports the count and
 * requests per second as a list of maps.
 */
package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Gauge to display REST API request rates by method and URI.
 */
public class ServiceRestRequestMeterGauge
    implements Gauge<List<Map<String, Object>>>
{
  private static final String SEPARATOR = "::";

  /**
   * Meters by method::uri
   */
  private final Map<String, Meter> meters;

  public ServiceRestRequestMeterGauge() {
    this.meters = new ConcurrentHashMap<>();
  }

  @Override
  public List<Map<String, Object>> getValue() {
    return transformFormatRequestRates(meters);
  }

  public void mark(final String method, final String uri) {
    mark(named(method, uri));
  }

  private void mark(final String meterName) {
    // computeIfAbsent is atomic on the concurrent map, so concurrent first marks for the same key
    // land on one Meter.
    meters.computeIfAbsent(meterName, s -> new Meter()).mark();
  }

  private List<Map<String, Object>> transformFormatRequestRates(final Map<String, Meter> meters) {
    return meters.entrySet().stream()
        .map(this::createRequestRateMap)
        .collect(Collectors.toList());
  }

  private Map<String, Object> createRequestRateMap(final Map.Entry<String, Meter> e) {
    // Only the first two split parts are read. A URI that itself contains "::" is therefore cut at
    // that point: "GET::/a::b" reports uri "/a".
    final String[] parts = e.getKey().split(SEPARATOR);
    return ImmutableMap.of(
        "method", parts[0],
        "uri", parts[1],
        "count", e.getValue().getCount(),
        "requests_per_sec", e.getValue().getMeanRate()
    );
  }

  private String named(final String ...name) {
    return String.join(SEPARATOR, name);
  }
}
