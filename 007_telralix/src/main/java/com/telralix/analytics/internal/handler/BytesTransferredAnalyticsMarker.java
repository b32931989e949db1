/*
 * Reports per-format byte transfer totals by reading counters named "bytes_downloaded_by_format_"
 * or "bytes_uploaded_by_format_" followed by the format. The gauge builds one single-entry map per
 * known format, keyed by the format value and holding its download and upload totals. reset
 * removes those per-format counters along with the two aggregate metric names, so the next gauge
 * read starts every format from zero.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.collect.ImmutableMap;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class reports [bytes_downloaded, bytes_uploaded] metrics for each repository format,
 * adding empty counters for formats that have none yet.
 *
 * @see AnalyticsBytesTransferredHandler
 */
@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class BytesTransferredAnalyticsMarker
    implements AnalyticsMarker
{
  /**
   * Formats injected by Spring; their list order sets the order of entries in the gauge output.
   */
  private final List<Format> formats;

  private final MetricRegistry metricRegistry;

  @Autowired
  public BytesTransferredAnalyticsMarker(final List<Format> formats, final MetricRegistry metricRegistry) {
    this.formats = formats;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public void reset() {
    metricRegistry.remove("nexus.analytics.bytes_downloaded_by_format");

    formats.forEach(format ->
        metricRegistry.remove("bytes_downloaded_by_format_" + format)
    );

    metricRegistry.remove("nexus.analytics.bytes_uploaded_by_format");

    formats.forEach(format ->
        metricRegistry.remove("bytes_uploaded_by_format_" + format)
    );
  }

  @Gauge(name = "nexus.analytics.bytes_transferred_by_format", absolute = true)
  public List<Map<String, Map<String, Long>>> bytesTransferredByFormat() {
    return formats.stream()
        .map(format -> {
          // MetricRegistry.counter returns the existing counter or registers a new one, so formats
          // with no traffic yet report 0 instead of being left out.
          Counter downloadCounter = metricRegistry.counter("bytes_downloaded_by_format_" + format);

          Counter uploadedCounter = metricRegistry.counter("bytes_uploaded_by_format_" + format);

          return toMap(format.getValue(), downloadCounter.getCount(), uploadedCounter.getCount());
        })
        .collect(Collectors.toList());
  }

  /**
   * For example, format "swift" with 10 bytes downloaded and 4 uploaded gives
   * {swift={bytes_downloaded=10, bytes_uploaded=4}}.
   */
  private Map<String, Map<String, Long>> toMap(final String format, final long downloadCount, final long uploadCount) {
    return ImmutableMap.of(format, ImmutableMap.of(
        "bytes_downloaded", downloadCount,
        "bytes_uploaded", uploadCount));
  }
}
