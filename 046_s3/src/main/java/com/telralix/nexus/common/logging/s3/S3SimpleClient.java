/*
 * Uploads local files to one S3 bucket through an AWS SDK v2 client that is built when the
 * lifecycle starts. doStart checks the bucket name, normalizes the prefix into configuredPrefix
 * and builds the client from the properties; doStop closes and clears it. upload joins
 * configuredPrefix, date path, context and file name into the object key and puts the file,
 * logging failures instead of throwing them. upload depends on doStart having run, since the
 * client and the prefix are set only there.
 */
package com.telralix.nexus.common.logging.s3;

import java.io.File;
import java.net.URI;

import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;

/**
 * Simplified S3 client for log uploads, using AWS SDK v2.
 *
 * Implements {@link #upload(String, String, File)} to upload a local file
 * to the S3 bucket configured.
 */
public class S3SimpleClient
    extends StateGuardLifecycleSupport
{
  private final S3LoggingProperties properties;

  /**
   * Set in doStart and cleared in doStop; it is null before start, after stop, or when building
   * the client failed.
   */
  private S3Client s3;

  /**
   * Holds either an empty string or a prefix ending in "/", so buildPath can place the date path
   * directly after it.
   */
  private String configuredPrefix;

  public S3SimpleClient(final S3LoggingProperties properties) {
    this.properties = checkNotNull(properties);
  }

  /**
   * Utility to ensure bucket prefix ends with "/" if not empty.
   */
  private String asBucketPrefix(final String bucketPrefix) {
    // One trailing slash is stripped before one is appended, so "logs" and "logs/" both become
    // "logs/", while "logs//" stays "logs//".
    return isNullOrEmpty(bucketPrefix) ? "" : bucketPrefix.replaceFirst("/$", "") + "/";
  }

  @Override
  protected void doStart() {
    log.debug("Starting S3 simple client");

    if (isNullOrEmpty(properties.bucketName())) {
      log.error("S3 bucket name is not set, unable to initialize S3SimpleClient");
      // This is the only check that aborts startup, and it runs before any client or prefix is
      // set.
      throw new IllegalArgumentException("S3 bucket name is not set");
    }

    configurePrefix(properties.bucketPrefix());

    String accessKey = properties.accessKey();
    String secretKey = properties.secretKey();
    String sessionToken = properties.sessionToken();
    String region = properties.bucketRegion();
    String endpoint = properties.s3Endpoint();

    try {
      S3ClientBuilder builder = S3Client.builder();

      // Configure HTTP client
      ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder()
          .maxConnections(properties.loggingThreadCount());
      // The connection pool is capped at the configured logging thread count.
      builder.httpClientBuilder(httpClientBuilder);

      // Configure path style access
      S3Configuration.Builder s3ConfigBuilder = S3Configuration.builder()
          .pathStyleAccessEnabled(properties.pathStyleAccessEnabled());
      builder.serviceConfiguration(s3ConfigBuilder.build());

      // Configure credentials
      if (!isNullOrEmpty(accessKey) && !isNullOrEmpty(secretKey)) {
        // Static credentials are used only when both keys are present; otherwise the builder keeps
        // the SDK's default credentials provider chain.
        AwsCredentials credentials = buildCredentials(accessKey, secretKey, sessionToken);
        builder.credentialsProvider(StaticCredentialsProvider.create(credentials));
      }

      // Configure endpoint
      if (!isNullOrEmpty(endpoint)) {
        builder.endpointOverride(URI.create(endpoint));
      }

      // Configure region
      if (!isNullOrEmpty(region)) {
        // Without a region, the SDK resolves one through its default region lookup when build is
        // called.
        builder.region(Region.of(region));
      }

      s3 = builder.build();

      log.debug("Started S3 simple client");
    }
    catch (Exception e) {
      // The exception is logged and not rethrown, so start completes with s3 still null.
      log.error("Failed to create S3 client - error: {}", e.getMessage(), e);
    }
  }

  @Override
  protected void doStop() {
    if (s3 != null) {
      s3.close();
      // Clearing the field lets a later start build a fresh client.
      s3 = null;
    }
  }

  /**
   * Constructs the S3 key path from the given context, date path, and file name.
   */
  private String buildPath(final String context, final String datePath, final String fileName) {
    StringBuilder result = new StringBuilder();

    String currentPrefix = String.copyValueOf(configuredPrefix.toCharArray());
    result.append(currentPrefix);

    // No separators are added here, so datePath and context must end in "/" themselves; prefix
    // "logs/", datePath "d/", context "app/" and file "a.log" give "logs/d/app/a.log".
    result.append(datePath);
    result.append(context);
    result.append(fileName);

    return result.toString();
  }

  private void configurePrefix(final String prefix) {
    if (isNullOrEmpty(prefix)) {
      log.debug("No prefix configured");
      configuredPrefix = "";
    }
    else {
      configuredPrefix = asBucketPrefix(prefix);
    }
  }

  private AwsCredentials buildCredentials(final String accessKeyId, final String secretAccessKey, final String sessionToken) {
    if (isNullOrEmpty(sessionToken)) {
      return AwsBasicCredentials.create(accessKeyId, secretAccessKey);
    }
    else {
      // A non-empty session token selects temporary session credentials instead of basic key
      // pairs.
      return AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken);
    }
  }

  /**
   * Upload a local file to the configured S3 bucket under the given context and date path.
   *
   * @param context Path component placed after the date path
   * @param datePath Date-based path component
   * @param file The local file to upload
   */
  public void upload(final String context, final String datePath, final File file) {
    try {
      String bucketPath = buildPath(context, datePath, file.getName());
      log.debug("Uploading file: {} to s3 path: {}", file.getName(), bucketPath);

      PutObjectRequest putRequest = PutObjectRequest.builder()
          .bucket(properties.bucketName())
          .key(bucketPath)
          .build();

      // Any exception raised here, including one from a null client, is caught below.
      s3.putObject(putRequest, RequestBody.fromFile(file));
    }
    catch (Exception e) {
      // upload never throws, so callers can't tell that an upload failed except from this log
      // entry.
      log.error("Failed to upload file: {}", file.getName(), e);
    }
  }
}
