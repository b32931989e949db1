package com.telralix.nexus.common.logging.s3;

/**
 * Where and how log files are shipped to S3: the bucket, a key prefix, credentials (a session token is optional),
 * region, an endpoint of an S3-compatible server, how many uploads run at once, and path-style access.
 */
public record S3LoggingProperties(
    String bucketName,
    String bucketPrefix,
    String accessKey,
    String secretKey,
    String sessionToken,
    String bucketRegion,
    String s3Endpoint,
    int loggingThreadCount,
    boolean pathStyleAccessEnabled)
{
}
