/*
 * Wraps Spring's lazy ObjectProvider in a jakarta Provider of BlobStore, registered under the
 * "Azure Cloud Storage" qualifier, so no AzureBlobStore is resolved until get() is called.
 */
package com.telralix.nexus.bootstrap.blobstore.azure;

import com.telralix.nexus.blobstore.azure.internal.AzureBlobStore;

import jakarta.inject.Provider;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AzureBlobStoreConfiguration {

  @Bean
  @Qualifier("Azure Cloud Storage")
  public Provider<BlobStore> azureBlobstoreProvider(final ObjectProvider<AzureBlobStore> azureBlobStoreProvider) {
    return new AzureBlobStoreProvider(azureBlobStoreProvider);
  }

  @Qualifier("Azure Cloud Storage")
  private record AzureBlobStoreProvider(ObjectProvider<AzureBlobStore> provider)
      implements Provider<BlobStore>
  {
    @Override
    public BlobStore get() {
      // getIfUnique returns null when no AzureBlobStore bean, or more than one without a primary,
      // is available.
      return provider.getIfUnique();
    }
  }
}
