/*
 * Supplies metrics for Azure blob stores from persisted metrics records rather than from the
 * storage service itself. Construction hands the flush period, periodic job service and metrics
 * store to the shared support class, whose blobStore and blobStoreMetricsStore fields getMetrics
 * then reads. Blob count and total size come from the record stored under the blob store's
 * configured name. Available space is fixed at Long.MAX_VALUE under the Azure configuration key.
 */
package com.telralix.nexus.blobstore.azure.internal.datastore;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.blobstore.azure.internal.AzureBlobStore;
import com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.util.Map;

import javax.annotation.Priority;

import org.sonatype.nexus.blobstore.AccumulatingBlobStoreMetrics;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.blobstore.api.metrics.BlobStoreMetricsEntity;
import org.sonatype.nexus.blobstore.api.metrics.BlobStoreMetricsStore;
import org.sonatype.nexus.blobstore.metrics.DatastoreBlobStoreMetricsServiceSupport;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Datastore supported metrics service for Azure blob stores.
 */
@Component
@ConditionalOnEdition(
  pro = true,
  community = true
)
@Qualifier(value = "Azure Cloud Storage")
@Priority(Integer.MAX_VALUE)
@Order(Ordered.HIGHEST_PRECEDENCE)
@Scope("prototype")
public class DatastoreAzureBlobStoreMetricsService
    extends DatastoreBlobStoreMetricsServiceSupport<AzureBlobStore>
{
  /**
   * The flush period defaults to 2 seconds when nexus.blobstore.metrics.flushInterval is not set.
   */
  @Inject
  public DatastoreAzureBlobStoreMetricsService(
    @Value("${nexus.blobstore.metrics.flushInterval:2}") final int metricsFlushPeriodSeconds,
    final PeriodicJobService jobService,
    final BlobStoreMetricsStore blobStoreMetricsStore)
  {
    super(metricsFlushPeriodSeconds, jobService, blobStoreMetricsStore);
  }

  /**
   * Available space is reported as effectively unlimited.
   */
  private static final Map<String, Long> AVAILABLE_SPACE_BY_FILE_STORE =
      ImmutableMap.of(AzureConfigurationConstants.CONFIG_KEY, Long.MAX_VALUE);

  @Override
  public BlobStoreMetrics getMetrics() {
    // The lookup key is the blob store configuration's name, so each store reads the counts saved
    // under its own name.
    BlobStoreMetricsEntity metricsEntity = blobStoreMetricsStore.get(blobStore.getBlobStoreConfiguration().getName());
    return new AccumulatingBlobStoreMetrics(metricsEntity.getBlobCount(),
        metricsEntity.getTotalSize(),
        AVAILABLE_SPACE_BY_FILE_STORE,
        true);
  }
}
