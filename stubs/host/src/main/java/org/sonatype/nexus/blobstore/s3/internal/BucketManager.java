/*
 * Stand-in for the host's S3 bucket manager: makes the store's bucket when it is missing.
 */
package org.sonatype.nexus.blobstore.s3.internal;

import org.springframework.stereotype.Component;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;

@Component
public class BucketManager
{
  public void prepareStorageLocation(final S3Access s3, final String bucket) {
    try {
      s3.getClient().listObjectsV2(request -> request.bucket(bucket).maxKeys(1));
    }
    catch (NoSuchBucketException e) {
      s3.getClient().createBucket(request -> request.bucket(bucket));
    }
  }
}
