/*
 * Stand-in for the host's S3 client: the calls the S3 blob store makes on a bucket (AWS SDK v2), and pre-signed
 * download addresses.
 */
package org.sonatype.nexus.blobstore.s3.internal;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

public class S3Access
{
  private final S3Client client;

  private final S3Presigner presigner;

  public S3Access(final S3Client client, final S3Presigner presigner) {
    this.client = client;
    this.presigner = presigner;
  }

  public S3Client getClient() {
    return client;
  }

  public void putObject(final String bucket, final String key, final Path file) {
    client.putObject(request -> request.bucket(bucket).key(key), RequestBody.fromFile(file));
  }

  public void putObject(final String bucket, final String key, final String text) {
    client.putObject(request -> request.bucket(bucket).key(key), RequestBody.fromString(text));
  }

  /**
   * The object's bytes (to be closed); null when there is no such object.
   */
  @Nullable
  public InputStream getObject(final String bucket, final String key) {
    try {
      return client.getObject(GetObjectRequest.builder().bucket(bucket).key(key).build());
    }
    catch (NoSuchKeyException e) {
      return null;
    }
  }

  public boolean exists(final String bucket, final String key) {
    try {
      client.headObject(request -> request.bucket(bucket).key(key));
      return true;
    }
    catch (S3Exception e) {
      if (e.statusCode() == 404) {
        return false;
      }
      throw e;
    }
  }

  public void deleteObject(final String bucket, final String key) {
    client.deleteObject(request -> request.bucket(bucket).key(key));
  }

  /**
   * The keys below the prefix.
   */
  public Stream<String> listKeys(final String bucket, final String prefix) {
    return client.listObjectsV2Paginator(request -> request.bucket(bucket).prefix(prefix)).contents().stream()
        .map(S3Object::key);
  }

  /**
   * An address that downloads the object without credentials until the time is up; its answer carries the content
   * type and, for a path, the file name.
   */
  public URL generatePresignedUrl(
      final String bucket,
      final String key,
      final Duration duration,
      @Nullable final String path,
      @Nullable final String contentType)
  {
    GetObjectRequest.Builder get = GetObjectRequest.builder().bucket(bucket).key(key);
    if (contentType != null) {
      get.responseContentType(contentType);
    }
    if (path != null) {
      get.responseContentDisposition("attachment; filename=\"" + path.substring(path.lastIndexOf('/') + 1) + "\"");
    }
    return presigner.presignGetObject(request -> request.signatureDuration(duration).getObjectRequest(get.build()))
        .url();
  }
}
