/*
 * Counts requests in one Meter per wall-clock minute, keyed by minutes since the epoch. getValue
 * reports two peaks: the highest single-minute count over the last 24 hours, and the highest
 * per-day total over the last 30 days. mark picks the bucket for the current minute. Both peaks
 * filter the buckets by a start minute before aggregating them.
 */
package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Gauge to display request rates.
 *
 */
public class ThroughputRequestMeterGauge
    implements Gauge<Map<String, Object>>
{
  private final Map<Long, Meter> meters;

  private final long MILLISECONDS_IN_MINUTE = 60 * 1000L;

  private final long MINUTES_IN_24_HRS = 24 * 60;

  private final long MINUTES_IN_30_DAYS = MINUTES_IN_24_HRS * 30;

  public ThroughputRequestMeterGauge() {
    this.meters = new ConcurrentHashMap<>();
  }

  @Override
  public Map<String, Object> getValue() {
    // The current minute is taken once, so both windows are measured from the same point.
    final long now = getCurrentTimeMinutes();

    return ImmutableMap.of(
        "peak_requests_per_minute_1d",
        getMaxRpmStartingFrom(now - MINUTES_IN_24_HRS),
        "peak_requests_per_day_30d",
        getMaxRpdStartingFrom(now - MINUTES_IN_30_DAYS)
    );
  }

  public void mark() {
    meters.computeIfAbsent(getCurrentTimeMinutes(), s -> new Meter()).mark();
  }

  /**
   * Integer division rounds down to the whole minute; 125000 ms gives minute 2.
   */
  protected long getCurrentTimeMinutes() {
    return System.currentTimeMillis() / MILLISECONDS_IN_MINUTE;
  }

  /**
   * Each bucket's count is the number of marks in that minute. When no bucket falls in the window,
   * the result is 0.
   */
  private long getMaxRpmStartingFrom(final long startingFrom) {
    return meters.entrySet()
        .stream()
        .filter(e -> e.getKey() >= startingFrom)
        .mapToLong(e -> e.getValue().getCount())
        .max()
        .orElse(0);
  }

  /**
   * Days come from integer division by 1440. For example, minutes 2880 through 4319 all fall on
   * day 2. The 30-day start rarely lands on a day boundary, so the oldest day group may hold only
   * part of a day.
   */
  private long getMaxRpdStartingFrom(final long startingFrom) {
    // minute buckets are grouped into days and summed per day
    final Map<Long, Long> rpd = meters.entrySet()
        .stream()
        .filter(e -> e.getKey() >= startingFrom)
        .collect(
            Collectors.groupingBy(
                e -> e.getKey() / MINUTES_IN_24_HRS,
                Collectors.summingLong(entry -> entry.getValue().getCount())
            )
        );

    // With no buckets in range the result is 0.
    return rpd.values().stream().mapToLong(value -> value).max().orElse(0);
  }

}
