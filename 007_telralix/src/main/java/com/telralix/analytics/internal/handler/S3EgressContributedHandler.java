package com.telralix.analytics.internal.handler;

import com.telralix.analytics.internal.filter.ResponseSizeService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * For blob stores with pre signed URLs enabled, this handler will try and fetch the payload size of the response
 * and then record it on the response size service.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class S3EgressContributedHandler
    extends ComponentSupport
    implements ContributedHandler
{
  private final BlobStoreManager blobStoreManager;

  private final ResponseSizeService responseSizeService;

  @Autowired
  public S3EgressContributedHandler(final BlobStoreManager blobStoreManager,
                                    final ResponseSizeService responseSizeService)
  {
    this.blobStoreManager = Objects.requireNonNull(blobStoreManager);
    this.responseSizeService = Objects.requireNonNull(responseSizeService);
  }

  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    // Only blob stores with pre-signed URLs enabled are measured. Every other request proceeds
    // without a recorded size.
    if (checkBlobStoreHasPresignedUrl(context)) {
      Response response = context.proceed();

      // The size is taken from the response the chain produced. A response without a payload
      // records 0 rather than skipping the record.
      long blobSize = getBlobSize(response);

      responseSizeService.record(blobSize);

      log.debug("Recording S3 egress: blob size = {} bytes", blobSize);

      return response;
    }

    return context.proceed();
  }

  /**
   * Check if the blob store has the pre signed URL enabled; returns false if it is not set or not enabled.
   */
  private boolean checkBlobStoreHasPresignedUrl(final Context context) {
    BlobStore blobStore = getBlobStore(context);

    // Only a Boolean true enables this. A missing "s3" section, a missing key, a string "true" or
    // any other value all read as disabled.
    Map<String, Map<String, Object>> attributes = blobStore.getBlobStoreConfiguration().getAttributes();

    if (attributes.containsKey("s3")) {
      Map<String, Object> s3Attributes = attributes.get("s3");

      if (s3Attributes.containsKey("preSignedUrlEnabled")) {
        Object enabled = s3Attributes.get("preSignedUrlEnabled");

        if (enabled instanceof Boolean && (Boolean) enabled) {
          return true;
        }
        else {
          return false;
        }
      }
    }

    return false;
  }

  /**
   * Returns the blob store being used by the repository.
   */
  private BlobStore getBlobStore(final Context context) {
    Repository repository = context.getRepository();

    // The blob store name is the string form of "blobStoreName" inside the repository's "storage"
    // attributes.
    String blobStoreName = ((Map) repository.getConfiguration().getAttributes().get("storage")).get(
        "blobStoreName").toString();

    return blobStoreManager.get(blobStoreName);
  }

  /**
   * Check for the size of the blob associated with a response and return it, or
   * 0 if there is no payload or it was unable to be determined; the error will be logged.
   */
  private long getBlobSize(final Response response) {
    Payload payload = response.getPayload();

    if (payload != null) {
      // A failure to read the size is logged and 0 is recorded, so the response still reaches the
      // caller.
      try {
        return Math.max(0L, payload.getSize());
      }
      catch (Exception e) {
        log.warn("Unable to determine payload size", e);
      }
    }

    return 0L;
  }
}
