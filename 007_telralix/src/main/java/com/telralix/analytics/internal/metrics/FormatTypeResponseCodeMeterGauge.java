/*
 * Counts requests for each format, repository type and response code combination, and reports them
 * as a list of maps. Callers build a key with named, which joins the parts with "::", and pass it
 * to mark; mark creates a Meter the first time a key is seen. getValue splits each key back into
 * its three parts and pairs them with that meter's total count and mean rate. The meters sit in a
 * concurrent map, so marking and reading can run on different threads.
 */
package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Gauge to display request rates by format, repository type, and response code combinations.
 *
 */
public class FormatTypeResponseCodeMeterGauge
    implements Gauge<List<Map<String, Object>>>
{
  public static final String SEPARATOR = "::";

  /**
   * Meters by format::type::response_code
   */
  private final ConcurrentHashMap<String, Meter> meters;

  public FormatTypeResponseCodeMeterGauge() {
    this.meters = new ConcurrentHashMap<>();
  }

  @VisibleForTesting
  public FormatTypeResponseCodeMeterGauge(final Map<String, Meter> meters) {
    // The given map is copied into a new concurrent map, so later changes to the caller's map are
    // not seen here.
    this.meters = new ConcurrentHashMap<>(meters);
  }

  static List<Map<String, Object>> transformFormatRequestRates(
      final Map<String, Meter> meters)
  {
    return meters.entrySet().stream()
        .map(FormatTypeResponseCodeMeterGauge::createRequestRateMap)
        .collect(Collectors.toList());
  }

  private static Map<String, Object> createRequestRateMap(final Map.Entry<String, Meter> e) {
    // split takes a regular expression, but "::" holds no special characters, so it splits on the
    // literal text. For example, "maven2::hosted::200" gives format maven2, type hosted and status
    // 200. A key must have at least three parts.
    final String[] parts = e.getKey().split(SEPARATOR);
    return ImmutableMap.of(
        "format", parts[0],
        "type", parts[1],
        "status", parts[2],
        "count", e.getValue().getCount(),
        "requests_per_sec", e.getValue().getMeanRate()
    );
  }

  @Override
  public List<Map<String, Object>> getValue() {
    return transformFormatRequestRates(meters);
  }

  public void mark(final String meterName) {
    // computeIfAbsent creates the meter atomically, so two threads marking a new key at the same
    // time share a single Meter.
    meters.computeIfAbsent(meterName, s -> new Meter()).mark();
  }

  public static String named(final String ...name) {
    return String.join(SEPARATOR, name);
  }

  @VisibleForTesting
  public void reset() {
    meters.clear();
  }
}
