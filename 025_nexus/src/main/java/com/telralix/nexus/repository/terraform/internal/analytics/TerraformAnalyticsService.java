/*
 * Keeps in-memory Terraform traffic counters and exposes them, together with live repository
 * counts, through Dropwizard @Gauge methods. Each of the four module and provider upload/download
 * recorders bumps its own counter, the matching read or write request counter, and a byte total.
 * It also adds the bytes to a registry counter for that direction. The three plain recorders each
 * bump only one counter. Repository figures are not stored: each call walks
 * repositoryManager.browse() and keeps the repositories whose format value is exactly "terraform".
 * The counters are AtomicLongs, so concurrent recording needs no locking, and their values last
 * only as long as this singleton instance.
 */
package com.telralix.nexus.repository.terraform.internal.analytics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.collect.Streams;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.stereotype.Component;

/**
 * Service for Terraform analytics and metrics tracking
 */
@Component
@Singleton
public class TerraformAnalyticsService extends ComponentSupport {
  
  private final RepositoryManager repositoryManager;
  private final MetricRegistry metricRegistry;
  
  // Request and byte counters
  private final AtomicLong readRequestCount = new AtomicLong(0);
  /**
   * All counters start at zero, are changed only by the record methods, and are read by the
   * getters without being reset.
   */
  private final AtomicLong writeRequestCount = new AtomicLong(0);
  private final AtomicLong downloadCount = new AtomicLong(0);
  private final AtomicLong moduleUploadCount = new AtomicLong(0);
  private final AtomicLong moduleDownloadCount = new AtomicLong(0);
  private final AtomicLong providerUploadCount = new AtomicLong(0);
  private final AtomicLong providerDownloadCount = new AtomicLong(0);
  private final AtomicLong bytesUploaded = new AtomicLong(0);
  private final AtomicLong bytesDownloaded = new AtomicLong(0);
  
  /**
   * metricRegistry is used only for the two central byte counters; nothing in this class registers
   * the gauge getters with it.
   */
  @Inject
  public TerraformAnalyticsService(final RepositoryManager repositoryManager,
                                   final MetricRegistry metricRegistry) {
    this.repositoryManager = repositoryManager;
    this.metricRegistry = metricRegistry;
  }
  
  // Request counters
  public void recordReadRequest() {
    readRequestCount.incrementAndGet();
  }
  
  public void recordWriteRequest() {
    writeRequestCount.incrementAndGet();
  }
  
  /**
   * Counts a download without touching the read request counter or the byte totals, whereas the
   * module and provider download recorders update those as well.
   */
  public void recordDownload() {
    downloadCount.incrementAndGet();
  }

  /**
   * Module upload analytics
   */
  public void recordModuleUpload(String repositoryName, String namespace, String name, 
                                  String provider, String version, long bytes) {
    // A single upload updates the module counter, the write request counter and the byte total, so
    // calling recordWriteRequest for the same request as well counts that write twice.
    moduleUploadCount.incrementAndGet();
    writeRequestCount.incrementAndGet();
    // bytes is not checked, so a negative value lowers both this total and the central counter.
    bytesUploaded.addAndGet(bytes);
    
    // Runs after the local counters are updated and catches its own exceptions, so a registry
    // failure cannot undo or block those updates.
    incrementCentralUploadCounter(bytes);
    
    // The identifying arguments reach only this debug line; no counter is kept per repository or
    // per artifact.
    log.debug("Module upload: repo={}, namespace={}, name={}, provider={}, version={}, bytes={}", 
              repositoryName, namespace, name, provider, version, bytes);
  }

  /**
   * Module download analytics
   */
  public void recordModuleDownload(String repositoryName, String namespace, String name, 
                                   String provider, String version, long bytes) {
    // One module download counts as one read request and one download, in addition to the
    // module-specific counter.
    moduleDownloadCount.incrementAndGet();
    readRequestCount.incrementAndGet();
    downloadCount.incrementAndGet();
    bytesDownloaded.addAndGet(bytes);
    
    incrementCentralDownloadCounter(bytes);
    
    log.debug("Module download: repo={}, namespace={}, name={}, provider={}, version={}, bytes={}", 
              repositoryName, namespace, name, provider, version, bytes);
  }

  /**
   * Provider upload analytics
   */
  public void recordProviderUpload(String repositoryName, String namespace, String type, 
                                   String version, String os, String arch, long bytes) {
    // Follows the same steps as recordModuleUpload but uses the provider counter; os and arch
    // appear only in the debug log.
    providerUploadCount.incrementAndGet();
    writeRequestCount.incrementAndGet();
    bytesUploaded.addAndGet(bytes);
    
    incrementCentralUploadCounter(bytes);
    
    log.debug("Provider upload: repo={}, namespace={}, type={}, version={}, os={}, arch={}, bytes={}", 
              repositoryName, namespace, type, version, os, arch, bytes);
  }

  /**
   * Provider download analytics
   */
  public void recordProviderDownload(String repositoryName, String namespace, String type, 
                                     String version, String os, String arch, long bytes) {
    providerDownloadCount.incrementAndGet();
    readRequestCount.incrementAndGet();
    downloadCount.incrementAndGet();
    bytesDownloaded.addAndGet(bytes);
    
    incrementCentralDownloadCounter(bytes);
    
    log.debug("Provider download: repo={}, namespace={}, type={}, version={}, os={}, arch={}, bytes={}", 
              repositoryName, namespace, type, version, os, arch, bytes);
  }
  
  /**
   * Terraform repositories count
   */
  @Gauge(name = "terraform.repository.count", absolute = true)
  public long getRepositoryCount() {
    // Streams.stream adapts the Iterable from browse(), and the count is recomputed on every gauge
    // read.
    return Streams.stream(repositoryManager.browse())
        .filter(this::isTerraformRepository)
        .count();
  }
  
  /**
   * Terraform repository count breakdown by type
   */
  public Map<String, Long> getRepositoryCountByType() {
    // Keys are whatever getType().getValue() returns; a type with no Terraform repository is
    // absent from the map rather than mapped to zero.
    return Streams.stream(repositoryManager.browse())
        .filter(this::isTerraformRepository)
        .collect(Collectors.groupingBy(
            repo -> repo.getType().getValue(), 
            Collectors.counting()));
  }
  
  /**
   * Terraform repositories by customer (extracted from repository names)
   */
  public Map<String, Long> getRepositoryCountByCustomer() {
    // For example, repositories named acme-hosted, acme-proxy and terraform give {acme=2,
    // default=1}.
    return Streams.stream(repositoryManager.browse())
        .filter(this::isTerraformRepository)
        .collect(Collectors.groupingBy(
            repo -> extractCustomerIdentifier(repo.getName()), 
            Collectors.counting()));
  }
  
  @Gauge(name = "terraform.requests.read", absolute = true)
  public long getReadRequestCount() {
    return readRequestCount.get();
  }
  
  @Gauge(name = "terraform.requests.write", absolute = true)
  public long getWriteRequestCount() {
    return writeRequestCount.get();
  }
  
  @Gauge(name = "terraform.downloads", absolute = true)
  public long getDownloadCount() {
    return downloadCount.get();
  }
  
  @Gauge(name = "terraform.hosted.module.uploads", absolute = true)
  public long getModuleUploadCount() {
    return moduleUploadCount.get();
  }
  
  @Gauge(name = "terraform.hosted.module.downloads", absolute = true)
  public long getModuleDownloadCount() {
    return moduleDownloadCount.get();
  }
  
  @Gauge(name = "terraform.hosted.provider.uploads", absolute = true)
  public long getProviderUploadCount() {
    return providerUploadCount.get();
  }
  
  @Gauge(name = "terraform.hosted.provider.downloads", absolute = true)
  public long getProviderDownloadCount() {
    return providerDownloadCount.get();
  }
  
  @Gauge(name = "terraform.bytes.uploaded", absolute = true)
  public long getBytesUploaded() {
    return bytesUploaded.get();
  }
  
  @Gauge(name = "terraform.bytes.downloaded", absolute = true)
  public long getBytesDownloaded() {
    return bytesDownloaded.get();
  }
  
  /**
   * Aggregated view of all Terraform metrics
   */
  @Gauge(name = "terraform.statistics", absolute = true)
  public Map<String, Object> getAllMetrics() {
    // Map.of returns an immutable map and rejects null keys or values. Each of the three
    // repository figures runs its own browse() pass, so they can disagree if repositories change
    // between passes. The per-kind module and provider counters are not part of this map.
    return Map.of(
        "repositories", Map.of(
            "total", getRepositoryCount(),
            "byType", getRepositoryCountByType(),
            "byCustomer", getRepositoryCountByCustomer()),
        "requests", Map.of(
            "read", getReadRequestCount(),
            "write", getWriteRequestCount()),
        "downloads", getDownloadCount(),
        "terraform", Map.of(
            "bytes_uploaded", getBytesUploaded(),
            "bytes_downloaded", getBytesDownloaded())
    );
  }
  
  /**
   * Check if repository is a Terraform repository
   */
  private boolean isTerraformRepository(Repository repository) {
    // The comparison is exact and case-sensitive, and calling equals on the literal keeps a null
    // format value from throwing.
    return "terraform".equals(repository.getFormat().getValue());
  }
  
  /**
   * Extract customer identifier from repository name: the part before the first hyphen,
   * or "default" if there is none
   */
  private String extractCustomerIdentifier(String repositoryName) {
    int hyphenIndex = repositoryName.indexOf('-');
    // A hyphen at index 0 also yields "default", because an empty prefix is excluded: "-x" gives
    // "default" and "team-a-repo" gives "team".
    return hyphenIndex > 0 ? repositoryName.substring(0, hyphenIndex) : "default";
  }

  /**
   * Increment central upload counter
   */
  private void incrementCentralUploadCounter(long bytes) {
    try {
      // counter(name) returns the counter already registered under that name or creates one, and
      // throws IllegalArgumentException if a metric of another type holds the name.
      Counter centralCounter = metricRegistry.counter("bytes_uploaded_by_format_terraform");
      centralCounter.inc(bytes);
      log.debug("Incremented central upload counter: {} bytes", bytes);
    } catch (Exception e) {
      // The failure is logged only at debug level and swallowed, so callers of the record methods
      // never see it.
      log.debug("Failed to increment central upload counter", e);
    }
  }

  /**
   * Increment central download counter
   */
  private void incrementCentralDownloadCounter(long bytes) {
    try {
      // Uses the same steps as the upload helper, with the download counter name.
      Counter centralCounter = metricRegistry.counter("bytes_downloaded_by_format_terraform");
      centralCounter.inc(bytes);
      log.debug("Incremented central download counter: {} bytes", bytes);
    } catch (Exception e) {
      log.debug("Failed to increment central download counter", e);
    }
  }
}
