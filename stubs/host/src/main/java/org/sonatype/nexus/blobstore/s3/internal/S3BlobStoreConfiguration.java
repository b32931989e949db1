/*
 * Stand-in for the host's S3 blob store wiring: the maker of "S3" stores for the blob store manager (the primary
 * S3BlobStore bean, a plugin's subclass where one is there) and the stores' metrics.
 */
package org.sonatype.nexus.blobstore.s3.internal;

import jakarta.inject.Provider;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.metrics.BlobStoreMetricsService;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class S3BlobStoreConfiguration
{
  @Bean
  @Qualifier(S3BlobStore.TYPE)
  public Provider<BlobStore> s3BlobStoreProvider(final ObjectProvider<S3BlobStore> s3BlobStores) {
    return s3BlobStores::getObject;
  }

  @Bean
  @Qualifier(S3BlobStore.TYPE)
  public BlobStoreMetricsService<S3BlobStore> s3BlobStoreMetricsService() {
    return new BlobStoreMetricsService<>();
  }
}
