/*
 * Reads blob store metrics for an Azure store by listing every blob in its container whose name
 * ends with "metrics.properties" and handing each to the support base class as a properties file.
 * doInit takes the availability flag and client from the store, and doStart depends on that flag.
 * doStop clears the client, after which backingFiles yields nothing. Available space is reported
 * as Long.MAX_VALUE under the store's config key.
 */
package com.telralix.nexus.blobstore.azure.internal;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.sonatype.nexus.blobstore.AccumulatingBlobStoreMetrics;
import org.sonatype.nexus.blobstore.BlobStoreMetricsNotAvailableException;
import org.sonatype.nexus.blobstore.metrics.BlobStoreMetricsPropertiesReaderSupport;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Deprecated
@Component
@ConditionalOnEdition(pro = true, community = true)
@Qualifier("Azure Cloud Storage")
@Scope("prototype")
public class AzureBlobStoreMetricsPropertiesReader
    extends BlobStoreMetricsPropertiesReaderSupport<AzureBlobStore, AzurePropertiesFile>
{
  // Azure storage is treated as unbounded
  private static final Map<String, Long> AVAILABLE_SPACE_BY_AZURE_STORE =
      ImmutableMap.of(AzureConfigurationConstants.CONFIG_KEY, Long.MAX_VALUE);

  /**
   * Set by doInit; when false, doStart never starts the base class.
   */
  private boolean azureAvailable;

  /**
   * Null before doInit and after doStop; backingFiles returns an empty stream in that state.
   */
  private AzureClient azureClient;

  @Override
  protected void doInit(AzureBlobStore blobStore) {
    azureAvailable = blobStore.isAzureAvailable();
    azureClient = blobStore.getAzureClient();
  }

  @Override
  protected void doStart() throws Exception {
    if (azureAvailable) {
      super.doStart();
    }
  }

  @Override
  protected void doStop() throws Exception {
    super.doStop();
    // Cleared after the base class stops, so a later backingFiles call finds no files instead of
    // reusing the old client.
    azureClient = null;
  }

  @Override
  protected AccumulatingBlobStoreMetrics getAccumulatingBlobStoreMetrics() {
    return new AccumulatingBlobStoreMetrics(0, 0, AVAILABLE_SPACE_BY_AZURE_STORE, true);
  }

  @Override
  protected Stream<AzurePropertiesFile> backingFiles() throws BlobStoreMetricsNotAvailableException {
    if (azureClient == null) {
      return Stream.empty();
    }
    // An empty prefix lists the whole container. Nulls are dropped before the suffix test, which
    // would otherwise throw. For example, "a-metrics.properties" is kept and "a.properties" is
    // skipped.
    return azureClient.listFiles("").filter(Objects::nonNull)
        .filter(AzureBlobStoreMetricsPropertiesReader::metricsFileSuffix)
        .map(path -> new AzurePropertiesFile(azureClient, path));
  }

  /**
   * This is a plain suffix test, so "xmetrics.properties" also matches.
   */
  private static boolean metricsFileSuffix(final String s) {
    return s.endsWith("metrics.properties");
  }
}
