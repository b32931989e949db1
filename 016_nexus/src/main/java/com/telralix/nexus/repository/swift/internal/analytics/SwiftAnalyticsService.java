/*
 * Keeps in-memory counts of Swift read requests, write requests and downloads. Repository counts
 * are computed on demand by scanning every repository in the RepositoryManager for the "swift"
 * format. Callers bump the counters through the record methods, and the @Gauge methods publish the
 * counts plus a combined statistics map as metrics. The counters are AtomicLongs, so concurrent
 * requests can increment them without locking. They start at zero with each new instance.
 */
package com.telralix.nexus.repository.swift.internal.analytics;

import com.codahale.metrics.annotation.Gauge;
import com.google.common.collect.Streams;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service for collecting Swift-specific analytics and metrics.
 * Provides HTTP metrics and business metrics for Swift repositories.
 */
@Component
@Singleton
public class SwiftAnalyticsService
    extends ComponentSupport
{
  private static final String NEXUS_ANALYTICS_PREFIX = "nexus.analytics.swift.";

  private final RepositoryManager repositoryManager;

  // Metrics tracking
  private final AtomicLong readRequestCount = new AtomicLong();
  private final AtomicLong writeRequestCount = new AtomicLong();
  private final AtomicLong downloadCount = new AtomicLong();

  @Autowired
  public SwiftAnalyticsService(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  // HTTP Metrics Tracking
  public void recordReadRequest() {
    readRequestCount.incrementAndGet();
  }

  public void recordWriteRequest() {
    writeRequestCount.incrementAndGet();
  }

  // Business Metrics Tracking
  public void recordDownload() {
    downloadCount.incrementAndGet();
  }

  // Repository Metrics
  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "repository.count", absolute = true)
  public long getRepositoryCount() {
    // Each call walks the full repository list, so the count reflects repositories added or
    // removed since the last read. Its cost grows with the number of repositories.
    return Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
        .count();
  }

  /**
   * Groups by repository type value. For example, two hosted and one proxy Swift repository give
   * {hosted=2, proxy=1}, and no Swift repositories give an empty map.
   */
  public Map<String, Long> getRepositoryCountByType() {
    return Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
        .collect(Collectors.groupingBy(
            repo -> repo.getType().getValue(),
            Collectors.counting()
                                      ));
  }

  /**
   * The grouping key comes from extractCustomerFromRepository, so "acme-a" and "acme-b" together
   * count as {acme=2}.
   */
  public Map<String, Long> getRepositoryCountByCustomer() {
    return Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
        .collect(Collectors.groupingBy(
            this::extractCustomerFromRepository,
            Collectors.counting()
                                      ));
  }

  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "requests.read", absolute = true)
  public long getReadRequestCount() {
    return readRequestCount.get();
  }

  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "requests.write", absolute = true)
  public long getWriteRequestCount() {
    return writeRequestCount.get();
  }

  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "downloads", absolute = true)
  public long getDownloadCount() {
    return downloadCount.get();
  }

  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "statistics", absolute = true)
  public Map<String, Object> getAllMetrics() {
    // Map.of builds an immutable map. Each part is computed by its own call, so the total and the
    // breakdowns come from separate scans and can disagree if repositories change in between.
    return Map.of(
        "repositories", Map.of(
            "total", getRepositoryCount(),
            "byType", getRepositoryCountByType(),
            "byCustomer", getRepositoryCountByCustomer()
        ),
        "requests", Map.of(
            "read", getReadRequestCount(),
            "write", getWriteRequestCount()
        ),
        "downloads", getDownloadCount()
    );
  }

  private boolean isSwiftRepository(final Repository repository) {
    // Compares against the literal format name, which equals SwiftFormat.NAME.
    return "swift".equals(repository.getFormat().getValue());
  }

  private String extractCustomerFromRepository(final Repository repository) {
    // Extract customer name from repository name pattern
    final String name = repository.getName();
    // The key is the text before the first hyphen: "acme-swift" gives "acme". A name with no
    // hyphen, or one starting with a hyphen such as "-x", keeps the full name.
    final int hyphenIndex = name.indexOf('-');
    return hyphenIndex > 0 ? name.substring(0, hyphenIndex) : name;
  }
}
