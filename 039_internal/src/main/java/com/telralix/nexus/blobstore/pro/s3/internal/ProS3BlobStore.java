/*
 * Extends the S3 blob store so that blobs it initializes can answer a redirect request with a
 * pre-signed S3 URL. The store overrides initializeBlob to return ProS3Blob instances. Each blob's
 * getRedirectUrl first reads a preSignedUrlEnabled flag from the store's "s3" attributes, then
 * asks the license check. Only if both pass does it sign the blob's content path for the
 * configured duration. A disabled flag, an invalid license or a signing failure each yields an
 * empty Optional instead of an exception.
 */
package com.telralix.nexus.blobstore.pro.s3.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.net.URL;
import java.time.Duration;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.BlobSupport;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreMigrationStateProvider;
import org.sonatype.nexus.blobstore.api.metrics.BlobStoreMetricsService;
import org.sonatype.nexus.blobstore.api.softdeleted.SoftDeletedBlobIndex;
import org.sonatype.nexus.blobstore.quota.BlobStoreQuotaUsageChecker;
import org.sonatype.nexus.blobstore.s3.internal.AmazonS3Factory;
import org.sonatype.nexus.blobstore.s3.internal.BucketManager;
import org.sonatype.nexus.blobstore.s3.internal.S3BlobStore;
import org.sonatype.nexus.blobstore.s3.internal.S3Copier;
import org.sonatype.nexus.blobstore.s3.internal.S3Uploader;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Primary
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Qualifier("S3")
@Scope("prototype")
public class ProS3BlobStore
    extends S3BlobStore
{
  /**
   * How long each pre-signed URL stays valid; the property defaults to 300 seconds when unset.
   */
  private final Duration preSignedUrlDuration;

  /**
   * Queried on every redirect request rather than once at construction.
   */
  private final ProS3BlobStoreLicenseCheck proS3BlobStoreLicenseCheck;

  @Inject
  public ProS3BlobStore(
      final AmazonS3Factory amazonS3Factory,
      final BlobIdLocationResolver blobIdLocationResolver,
      final S3Uploader uploader,
      final S3Copier copier,
      @Value("${nexus.s3.preferAsyncCleanup:true}") final boolean preferAsyncCleanup,
      @Qualifier("S3") final BlobStoreMetricsService<S3BlobStore> metricsService,
      final SoftDeletedBlobIndex deletedBlobIndex,
      final DryRunPrefix dryRunPrefix,
      final BucketManager bucketManager,
      final BlobStoreQuotaUsageChecker blobStoreQuotaUsageChecker,
      @Value("${nexus.s3.preSignedUrl.duration:300s}") final Duration preSignedUrlDuration,
      final ProS3BlobStoreLicenseCheck proS3BlobStoreLicenseCheck,
      @Value("${nexus.s3.loadFromDb:true}") final boolean loadFromDb,
      @Nullable final BlobStoreMigrationStateProvider migrationStateProvider)
  {
    super(
        amazonS3Factory,
        blobIdLocationResolver,
        uploader,
        copier,
        preferAsyncCleanup,
        metricsService,
        deletedBlobIndex,
        dryRunPrefix,
        bucketManager,
        blobStoreQuotaUsageChecker,
        loadFromDb,
        migrationStateProvider);

    this.preSignedUrlDuration = preSignedUrlDuration;
    // A missing license check fails here at construction, while preSignedUrlDuration is stored
    // without a null check.
    this.proS3BlobStoreLicenseCheck = Preconditions.checkNotNull(proS3BlobStoreLicenseCheck);
  }

  /**
   * Non-static inner class, so each blob reaches the enclosing store's duration, license check and
   * configuration.
   */
  public class ProS3Blob
      extends S3Blob
  {
    protected ProS3Blob(final BlobId blobId) {
      super(ProS3BlobStore.this, blobId);
      log.debug("ProS3Blob created for: {}", blobId);
    }

    @Override
    public Optional<URL> getRedirectUrl(final String requestMethod, final String path, final String contentType) {
      Boolean preSignedUrlEnabled = getPreSignedUrlEnabled();
      String blobStoreName = getBlobStoreConfiguration().getName();
      // The attribute is read as a boxed Boolean, and an absent attribute gives null, which counts
      // as disabled. For example, a store with no preSignedUrlEnabled attribute returns an empty
      // Optional before the license is ever checked.
      if (preSignedUrlEnabled != null && preSignedUrlEnabled) {
        if (proS3BlobStoreLicenseCheck.isLicenseValid()) {
          log.debug("Generating Pre-signed URL for: '{}' with content type: '{}' in blob store '{}'", path, contentType, blobStoreName);
          return generatePreSignedUrl(requestMethod, path, contentType);
        }
        else {
          log.debug("License is not valid. Pre-signed URL not generated for '{}'", blobStoreName);
          return Optional.empty();
        }
      }
      else {
        log.debug("Pre-signed URL is not enabled for: '{}'", blobStoreName);
        return Optional.empty();
      }
    }

    private Boolean getPreSignedUrlEnabled() {
      BlobStoreConfiguration blobStoreConfiguration = getBlobStoreConfiguration();
      return blobStoreConfiguration.attributes("s3").get("preSignedUrlEnabled", Boolean.class);
    }

    /**
     * Any exception from signing is logged with the blob id and becomes an empty Optional, the
     * same result as when the feature is disabled.
     */
    private Optional<URL> generatePreSignedUrl(final String requestMethod, final String path, final String contentType) {
      try {
        URL preSignedUrl = generatePresignedUrl(path, getContentType(contentType));
        return Optional.of(preSignedUrl);
      } catch (Exception e) {
        log.error("Failed to generate pre-signed URL for: '{}'", getId(), e);
        return Optional.empty();
      }
    }

    /**
     * An explicit content type wins, even an empty string. Only null falls back to the blob's
     * stored BlobStore.content-type header, which may itself be null.
     */
    private String getContentType(String contentType) {
      return Optional.ofNullable(contentType)
          .orElseGet(() -> getHeaders().get("BlobStore.content-type"));
    }

    private URL generatePresignedUrl(final String path, final String contentType) {
      // Signs the blob's content object in the configured bucket and passes the request path and
      // content type through to the signer.
      return getS3().generatePresignedUrl(getConfiguredBucket(), contentPath(getId()), preSignedUrlDuration, path, contentType);
    }
  }

  /**
   * Because of this override, blobs initialized by this store are ProS3Blob instances and carry
   * the redirect behavior.
   */
  @Override
  protected BlobSupport initializeBlob(final BlobId blobId) {
    return new ProS3Blob(blobId);
  }
}
