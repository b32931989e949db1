package com.telralix.nexus.replication.cli.aws;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;
import java.io.InputStream;

/**
 * S3 utils to interact with buckets.
 */
public class S3Utils
{
    /**
     * Is the given path an S3 bucket url?
     */
    public static boolean isS3Path(String path) {
        // Case-sensitive prefix check; a null path throws NullPointerException.
        return path.startsWith("s3://");
    }

    /**
     * Does the given object exist?
     */
    public static boolean objectExists(String path) {
        AmazonS3URI uri = new AmazonS3URI(path);
        AmazonS3 client = client(uri);
        return client.doesObjectExist(uri.getBucket(), uri.getKey());
    }

    /**
     * Get the given object.
     */
    public static InputStream getObject(String path) {
        AmazonS3URI uri = new AmazonS3URI(path);
        AmazonS3 client = client(uri);
        S3Object s3Object = client.getObject(uri.getBucket(), uri.getKey());
        // The caller owns the returned stream and must close it, as the callers here do with
        // try-with-resources.
        return s3Object.getObjectContent();
    }

    /**
     * Put the given object.
     */
    public static void putObject(String path, InputStream contents) throws IOException {
        AmazonS3URI uri = new AmazonS3URI(path);
        AmazonS3 client = client(uri);
        ObjectMetadata metadata = new ObjectMetadata();
        // available() serves as the content length, which equals the full size for a
        // ByteArrayInputStream such as the one the lock code passes.
        metadata.setContentLength(contents.available());
        client.putObject(uri.getBucket(), uri.getKey(), contents, metadata);
    }

    /**
     * Delete the given object.
     */
    public static boolean deleteObject(String path) {
        AmazonS3URI uri = new AmazonS3URI(path);
        AmazonS3 client = client(uri);
        client.deleteObject(uri.getBucket(), uri.getKey());
        // Success is judged by a follow-up existence check, which costs a second request and a
        // second client.
        return !objectExists(path);
    }

    /**
     * Create client.
     */
    private static AmazonS3 client(AmazonS3URI uri) {
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        String region = uri.getRegion();
        // An S3-compatible server is reached through the endpoint setting the AWS tools share
        String endpoint = System.getProperty("aws.endpointUrl", System.getenv("AWS_ENDPOINT_URL"));
        if (endpoint != null) {
            // A custom endpoint gets path-style URLs, and us-east-1 serves as the signing region
            // when the URI carries no region.
            return builder.withPathStyleAccessEnabled(true).withEndpointConfiguration(
                new EndpointConfiguration(endpoint, region != null ? region : "us-east-1")).build();
        }
        // With no region set here, build() resolves one through the SDK's default region provider
        // chain.
        if (region != null) {
            builder = builder.withRegion(region);
        }
        return builder.build();
    }
}
