/*
 * Stand-in for the host's S3 client factory: a client for a blob store's "s3" attributes (region, endpoint,
 * accessKeyId, secretAccessKey, forcePathStyle); without keys the default AWS credentials are used. A secret key
 * kept as the id of a stored secret is read from that secret.
 */
package org.sonatype.nexus.blobstore.s3.internal;

import java.net.URI;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.springframework.stereotype.Component;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

@Component
public class AmazonS3Factory
{
  private final SecretsService secretsService;

  public AmazonS3Factory(final SecretsService secretsService) {
    this.secretsService = secretsService;
  }

  public S3Access create(final BlobStoreConfiguration configuration) {
    NestedAttributesMap s3 = configuration.attributes(S3BlobStore.CONFIG_KEY);
    Region region = Region.of(s3.get("region", String.class, "us-east-1"));
    String endpoint = s3.get("endpoint", String.class);
    boolean pathStyle = Boolean.parseBoolean(String.valueOf(s3.get("forcePathStyle", endpoint != null)));
    String accessKey = s3.get("accessKeyId", String.class);
    AwsCredentialsProvider credentials = accessKey == null ? DefaultCredentialsProvider.builder().build()
        : StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey,
            secret(s3.require("secretAccessKey", String.class))));
    S3Configuration service = S3Configuration.builder().pathStyleAccessEnabled(pathStyle).build();

    var client = S3Client.builder().region(region).credentialsProvider(credentials).serviceConfiguration(service);
    var presigner = S3Presigner.builder().region(region).credentialsProvider(credentials)
        .serviceConfiguration(service);
    if (endpoint != null) {
      client.endpointOverride(URI.create(endpoint));
      presigner.endpointOverride(URI.create(endpoint));
    }
    return new S3Access(client.build(), presigner.build());
  }

  private String secret(final String value) {
    Secret secret = secretsService.from(value);
    return secret != null ? new String(secret.decrypt()) : value;
  }
}
