/*
 * Keeps blobs in one Azure Blob Storage container, each as a bytes object plus a properties object
 * that holds its headers and its @-prefixed metrics. init must run first: it reads the Azure
 * attribute section, chooses the endpoint and the credential, and builds the client that every
 * other method uses. start then creates the container if needed and starts the metrics service.
 * create, get, copy and delete all pass through the properties object, so a blob without one
 * counts as absent. Each addition or deletion reports its size to the metrics service.
 */
package com.telralix.nexus.blobstore.azure.internal;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.EnvironmentCredentialBuilder;
import com.azure.identity.ManagedIdentityCredentialBuilder;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import com.google.common.io.CountingInputStream;
import com.telralix.nexus.blobstore.azure.internal.datastore.DatastoreAzureBlobStoreMetricsService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants.ACCOUNT_KEY_AUTHENTICATION;
import static com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants.ACCOUNT_KEY_KEY;
import static com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants.ACCOUNT_NAME_KEY;
import static com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants.AUTHENTICATION_METHOD_KEY;
import static com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants.CONFIG_KEY;
import static com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants.CONTAINER_NAME_KEY;
import static com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants.ENDPOINT;
import static com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants.ENVIRONMENT_VARIABLE_AUTHENTICATION;
import static com.telralix.nexus.blobstore.azure.internal.AzureConfigurationConstants.MANAGED_IDENTITY_AUTHENTICATION;

/**
 * A blob store in a container of Azure Blob Storage: each blob is "content/&lt;id&gt;.bytes" with its headers and
 * metrics in "content/&lt;id&gt;.properties". Settings (attributes "azure cloud storage"): accountName, containerName,
 * authenticationMethod (with accountKey for ACCOUNTKEY), and endpoint (the account's blob service by default).
 */
@Component
@ConditionalOnEdition(pro = true, community = true)
@Qualifier(AzureConfigurationConstants.TYPE)
@Scope("prototype")
public class AzureBlobStore
    extends ComponentSupport
    implements BlobStore
{
  private static final String CONTENT_PREFIX = "content/";

  private static final String BYTES = ".bytes";

  private static final String PROPERTIES = ".properties";

  /**
   * Keys that begin with @ hold metrics rather than headers, and get drops every key with that
   * prefix when it rebuilds headers, so get does not return headers whose names begin with @.
   */
  private static final String CREATED = "@created";

  private static final String SHA1 = "@sha1";

  private static final String SIZE = "@size";

  private final DatastoreAzureBlobStoreMetricsService metricsService;

  /**
   * Set by init and null before it, so every other method depends on init having run.
   */
  private BlobStoreConfiguration configuration;

  private AzureClient azureClient;

  /**
   * Set by start; it is false when creating the container threw, and in that case the store still
   * starts.
   */
  private boolean azureAvailable;

  @Inject
  public AzureBlobStore(final DatastoreAzureBlobStoreMetricsService metricsService) {
    this.metricsService = checkNotNull(metricsService);
  }

  @Override
  public void init(final BlobStoreConfiguration configuration) {
    this.configuration = checkNotNull(configuration);
    // accountName and containerName are read with require, while the endpoint and the
    // authentication method fall back to defaults.
    NestedAttributesMap azure = configuration.attributes(CONFIG_KEY);
    String accountName = azure.require(ACCOUNT_NAME_KEY, String.class);
    String endpoint = azure.get(ENDPOINT, String.class, "https://" + accountName + ".blob.core.windows.net");
    BlobServiceClientBuilder builder = new BlobServiceClientBuilder().endpoint(endpoint);
    // With no method set, shared-key authentication is used, and the account key must then be
    // present.
    String method = azure.get(AUTHENTICATION_METHOD_KEY, String.class, ACCOUNT_KEY_AUTHENTICATION);
    if (ACCOUNT_KEY_AUTHENTICATION.equals(method)) {
      builder.credential(new StorageSharedKeyCredential(accountName, azure.require(ACCOUNT_KEY_KEY, String.class)));
    }
    else {
      // Any other method value goes to tokenCredential, which throws for unknown values, so init
      // fails before the container client is built.
      builder.credential(tokenCredential(method));
    }
    this.azureClient = new AzureClientImpl(
        builder.buildClient().getBlobContainerClient(azure.require(CONTAINER_NAME_KEY, String.class)));
  }

  /**
   * Maps the two token-based methods to their Azure identity credentials, and throws
   * IllegalArgumentException for anything else, including null.
   */
  private static TokenCredential tokenCredential(final String method) {
    if (MANAGED_IDENTITY_AUTHENTICATION.equals(method)) {
      return new ManagedIdentityCredentialBuilder().build();
    }
    if (ENVIRONMENT_VARIABLE_AUTHENTICATION.equals(method)) {
      return new EnvironmentCredentialBuilder().build();
    }
    throw new IllegalArgumentException("Unknown authentication method: " + method);
  }

  /**
   * Makes the container when missing; a store whose container cannot be reached starts unavailable.
   */
  @Override
  public void start() throws Exception {
    // An SDK RuntimeException is caught so that an unreachable container does not stop startup;
    // the failure is only logged and recorded in the flag.
    try {
      azureClient.createContainer();
      azureAvailable = true;
    }
    catch (RuntimeException e) {
      log.warn("Azure container of blob store {} is not available: {}", configuration.getName(), e.getMessage());
      azureAvailable = false;
    }
    // The metrics service is initialised with this store after the availability flag is set, and
    // it is started whatever the outcome.
    metricsService.init(this);
    metricsService.start();
  }

  public boolean isAzureAvailable() {
    return azureAvailable;
  }

  public AzureClient getAzureClient() {
    return azureClient;
  }

  @Override
  public BlobStoreConfiguration getBlobStoreConfiguration() {
    return configuration;
  }

  @Override
  public Blob create(final InputStream in, final Map<String, String> headers) {
    // Each new blob gets a fresh random unique string together with the current time.
    BlobId id = new BlobId(BlobId.random().asUniqueString(), OffsetDateTime.now());
    // The hashing stream wraps the counting stream, which wraps the caller's stream, so one read
    // pass both counts and hashes; closing the resources closes the caller's stream too.
    try (CountingInputStream counting = new CountingInputStream(in);
         HashingInputStream hashing = hashing(counting)) {
      // The upload reads the stream to its end, so the hash and the count read afterwards cover
      // every byte.
      azureClient.create(bytesPath(id), hashing);
      // For a 3-byte upload the count is 3, and the SHA-1 is stored as its hex string.
      BlobMetrics metrics = new BlobMetrics(OffsetDateTime.now(), hashing.hash().toString(), counting.getCount());
      // Properties are written after the bytes, so get sees the blob only once both objects exist.
      writeProperties(id, headers, metrics);
      metricsService.recordAddition(metrics.getContentSize());
      return new AzureBlob(id, headers, metrics);
    }
    catch (IOException | RuntimeException e) {
      throw new BlobStoreException("Failed to store blob: " + e.getMessage(), e, id);
    }
  }

  /**
   * Hashing.sha1 is deprecated in Guava, and the warning is suppressed for this one helper.
   */
  @SuppressWarnings("deprecation")
  private static HashingInputStream hashing(final InputStream in) {
    return new HashingInputStream(Hashing.sha1(), in);
  }

  @Override
  public Blob copy(final BlobId blobId, final Map<String, String> headers) {
    // The source is looked up through its properties, and a null result means it is missing.
    Blob source = get(blobId);
    if (source == null) {
      throw new BlobStoreException("Blob not found: " + blobId, blobId);
    }
    BlobId id = new BlobId(BlobId.random().asUniqueString(), OffsetDateTime.now());
    // New headers override source headers of the same name: source {a=1,b=2} with {b=3} gives
    // {a=1,b=3}.
    Map<String, String> merged = new HashMap<>(source.getHeaders());
    merged.putAll(headers);
    // The bytes go to the new id's path, and then the properties are written with the source's
    // metrics, so the copy keeps the source's creation time, hash and size.
    azureClient.copy(bytesPath(blobId), bytesPath(id));
    writeProperties(id, merged, source.getMetrics());
    metricsService.recordAddition(source.getMetrics().getContentSize());
    return new AzureBlob(id, merged, source.getMetrics());
  }

  @Override
  public Blob get(final BlobId blobId) {
    // Reads only the properties object; checking that it exists first makes a missing blob return
    // null instead of an error.
    String path = propertiesPath(blobId);
    if (!azureClient.exists(path)) {
      return null;
    }
    Properties properties = new Properties();
    try (InputStream in = azureClient.get(path)) {
      properties.load(in);
    }
    catch (IOException e) {
      throw new BlobStoreException("Failed to read blob properties: " + e.getMessage(), e, blobId);
    }
    Map<String, String> headers = new HashMap<>();
    properties.stringPropertyNames().stream().filter(name -> !name.startsWith("@"))
        .forEach(name -> headers.put(name, properties.getProperty(name)));
    // Metrics are parsed from the @ keys, and a properties object that lacks any of them makes
    // parsing throw.
    return new AzureBlob(blobId, headers, new BlobMetrics(OffsetDateTime.parse(properties.getProperty(CREATED)),
        properties.getProperty(SHA1), Long.parseLong(properties.getProperty(SIZE))));
  }

  @Override
  public boolean delete(final BlobId blobId, final String reason) {
    // Looks the blob up first so its size is known for the metrics, and returns false without
    // deleting anything when its properties are absent.
    Blob blob = get(blobId);
    if (blob == null) {
      return false;
    }
    log.debug("Deleting blob {} of {}: {}", blobId, configuration.getName(), reason);
    // The bytes are deleted before the properties.
    azureClient.delete(bytesPath(blobId));
    azureClient.delete(propertiesPath(blobId));
    metricsService.recordDeletion(blob.getMetrics().getContentSize());
    return true;
  }

  @Override
  public BlobStoreMetrics getMetrics() {
    return metricsService.getMetrics();
  }

  @Override
  public Stream<BlobId> getBlobIdStream() {
    // Ids come from the names of properties objects: content/abc.properties gives abc, and .bytes
    // objects are skipped.
    return azureClient.listFiles(CONTENT_PREFIX)
        .filter(name -> name.endsWith(PROPERTIES))
        .map(name -> new BlobId(name.substring(CONTENT_PREFIX.length(), name.length() - PROPERTIES.length())));
  }

  /**
   * Headers are set first and metrics after them, so a header named like a metric key is
   * overwritten.
   */
  private void writeProperties(final BlobId id, final Map<String, String> headers, final BlobMetrics metrics) {
    Properties properties = new Properties();
    headers.forEach(properties::setProperty);
    properties.setProperty(CREATED, metrics.getCreationTime().toString());
    properties.setProperty(SHA1, metrics.getSha1Hash());
    properties.setProperty(SIZE, Long.toString(metrics.getContentSize()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      properties.store(out, null);
    }
    catch (IOException e) {
      // Wraps the checked exception that store declares.
      throw new UncheckedIOException(e);
    }
    // update overwrites any existing properties object at that path.
    azureClient.update(propertiesPath(id), out.toByteArray());
  }

  /**
   * Id abc gives content/abc.bytes; propertiesPath gives content/abc.properties.
   */
  private static String bytesPath(final BlobId id) {
    return CONTENT_PREFIX + id.asUniqueString() + BYTES;
  }

  private static String propertiesPath(final BlobId id) {
    return CONTENT_PREFIX + id.asUniqueString() + PROPERTIES;
  }

  /**
   * An inner class, so getInputStream can reach this store's client.
   */
  private class AzureBlob
      implements Blob
  {
    private final BlobId id;

    private final Map<String, String> headers;

    private final BlobMetrics metrics;

    AzureBlob(final BlobId id, final Map<String, String> headers, final BlobMetrics metrics) {
      this.id = id;
      // Map.copyOf makes the headers immutable and rejects null keys and values.
      this.headers = Map.copyOf(headers);
      this.metrics = metrics;
    }

    @Override
    public BlobId getId() {
      return id;
    }

    @Override
    public Map<String, String> getHeaders() {
      return headers;
    }

    @Override
    public InputStream getInputStream() {
      try {
        // Each call downloads the bytes again.
        return azureClient.get(bytesPath(id));
      }
      catch (IOException e) {
        throw new BlobStoreException("Failed to read blob: " + e.getMessage(), e, id);
      }
    }

    @Override
    public BlobMetrics getMetrics() {
      return metrics;
    }
  }
}
