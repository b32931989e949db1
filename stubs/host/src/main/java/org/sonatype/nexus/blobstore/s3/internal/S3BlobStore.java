/*
 * Stand-in for the host's S3 blob store (type "S3", attributes "s3": bucket, prefix, region, endpoint, keys): each
 * blob is the object "<prefix>content/<id>.bytes" with its headers and metrics in "<id>.properties"; a blob stored
 * by path is "<prefix>content/directpath/<blob name>.bytes". Deletion is at once (no soft delete).
 */
package org.sonatype.nexus.blobstore.s3.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.BlobSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.blobstore.api.BlobStoreMigrationStateProvider;
import org.sonatype.nexus.blobstore.api.metrics.BlobStoreMetricsService;
import org.sonatype.nexus.blobstore.api.softdeleted.SoftDeletedBlobIndex;
import org.sonatype.nexus.blobstore.quota.BlobStoreQuotaUsageChecker;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(S3BlobStore.TYPE)
@Scope("prototype")
public class S3BlobStore
    extends ComponentSupport
    implements BlobStore
{
  public static final String TYPE = "S3";

  public static final String CONFIG_KEY = "s3";

  private static final String CREATED = "@created";

  private static final String SHA1 = "@sha1";

  private static final String SIZE = "@size";

  private final AmazonS3Factory amazonS3Factory;

  private final BlobIdLocationResolver blobIdLocationResolver;

  private final S3Uploader uploader;

  private final S3Copier copier;

  private final BlobStoreMetricsService<S3BlobStore> metricsService;

  private final BucketManager bucketManager;

  private final BlobStoreQuotaUsageChecker quotaUsageChecker;

  private BlobStoreConfiguration configuration;

  private S3Access s3;

  /**
   * Takes the host's constructor arguments but keeps only seven: preferAsyncCleanup, the
   * soft-deleted blob index, the dry-run prefix, loadFromDb and the migration state provider are
   * dropped and change nothing here, whereas the host's S3 store uses the soft-deleted index to
   * track blobs it soft-deletes.
   */
  @Autowired
  public S3BlobStore(
      final AmazonS3Factory amazonS3Factory,
      final BlobIdLocationResolver blobIdLocationResolver,
      final S3Uploader uploader,
      final S3Copier copier,
      @Value("${nexus.s3.preferAsyncCleanup:true}") final boolean preferAsyncCleanup,
      @Qualifier(TYPE) final BlobStoreMetricsService<S3BlobStore> metricsService,
      final SoftDeletedBlobIndex deletedBlobIndex,
      final DryRunPrefix dryRunPrefix,
      final BucketManager bucketManager,
      final BlobStoreQuotaUsageChecker blobStoreQuotaUsageChecker,
      @Value("${nexus.s3.loadFromDb:true}") final boolean loadFromDb,
      @Nullable final BlobStoreMigrationStateProvider migrationStateProvider)
  {
    this.amazonS3Factory = amazonS3Factory;
    this.blobIdLocationResolver = blobIdLocationResolver;
    this.uploader = uploader;
    this.copier = copier;
    this.metricsService = metricsService;
    this.bucketManager = bucketManager;
    this.quotaUsageChecker = blobStoreQuotaUsageChecker;
  }

  @Override
  public void init(final BlobStoreConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public void start() {
    s3 = amazonS3Factory.create(configuration);
    bucketManager.prepareStorageLocation(s3, getConfiguredBucket());
  }

  @Override
  public BlobStoreConfiguration getBlobStoreConfiguration() {
    return configuration;
  }

  protected S3Access getS3() {
    return s3;
  }

  protected String getConfiguredBucket() {
    return configuration.attributes(CONFIG_KEY).require("bucket", String.class);
  }

  private String prefix() {
    String prefix = configuration.attributes(CONFIG_KEY).get("prefix", String.class, "");
    return prefix.isEmpty() || prefix.endsWith("/") ? prefix : prefix + "/";
  }

  protected String contentPath(final BlobId id) {
    return path(id) + ".bytes";
  }

  private String propertiesPath(final BlobId id) {
    return path(id) + ".properties";
  }

  /**
   * Keys sit directly under "content/" by blob id in this stub, unlike the host's S3 store, which
   * spreads blobs into "vol-NN/chap-NN" folders below "content/".
   */
  private String path(final BlobId id) {
    String direct = BlobIdLocationResolver.directPath(id);
    return prefix() + "content/" + (direct != null ? "directpath/" + direct : id.asUniqueString());
  }

  /**
   * The blob of the id, as this store hands it out.
   */
  protected BlobSupport initializeBlob(final BlobId blobId) {
    return new S3Blob(this, blobId);
  }

  @Override
  @SuppressWarnings("deprecation")
  public Blob create(final InputStream in, final Map<String, String> headers) {
    if (!quotaUsageChecker.isWithinQuota(this)) {
      throw new BlobStoreException("Blob store " + configuration.getName() + " is over its quota", null);
    }
    BlobId id = BlobIdLocationResolver.isDirectPath(headers) ? BlobIdLocationResolver.directPathId(headers)
        : blobIdLocationResolver.fromHeaders(headers);
    try {
      Path file = Files.createTempFile("s3-blob", ".bytes");
      try {
        String sha1;
        long size;
        try (HashingInputStream hashing = new HashingInputStream(Hashing.sha1(), in)) {
          size = Files.copy(hashing, file, StandardCopyOption.REPLACE_EXISTING);
          sha1 = hashing.hash().toString();
        }
        uploader.upload(s3, getConfiguredBucket(), contentPath(id), file);
        writeProperties(id, headers, new BlobMetrics(OffsetDateTime.now(), sha1, size));
        metricsService.recordAddition(size);
        return get(id);
      }
      finally {
        Files.deleteIfExists(file);
      }
    }
    catch (IOException e) {
      throw new BlobStoreException("Failed to store blob: " + e.getMessage(), e, id);
    }
  }

  @Override
  public Blob copy(final BlobId blobId, final Map<String, String> headers) {
    Blob source = get(blobId);
    if (source == null) {
      throw new BlobStoreException("Blob not found: " + blobId, blobId);
    }
    BlobId id = BlobId.random();
    copier.copy(s3, getConfiguredBucket(), contentPath(blobId), contentPath(id));
    writeProperties(id, headers, source.getMetrics());
    metricsService.recordAddition(source.getMetrics().getContentSize());
    return get(id);
  }

  @Override
  @Nullable
  public Blob get(final BlobId blobId) {
    return exists(blobId) ? initializeBlob(blobId) : null;
  }

  @Override
  public boolean exists(final BlobId blobId) {
    return s3.exists(getConfiguredBucket(), propertiesPath(blobId));
  }

  @Override
  public boolean delete(final BlobId blobId, final String reason) {
    Properties properties = readProperties(blobId);
    if (properties == null) {
      return false;
    }
    log.debug("Deleting blob {} of {}: {}", blobId, configuration.getName(), reason);
    s3.deleteObject(getConfiguredBucket(), contentPath(blobId));
    s3.deleteObject(getConfiguredBucket(), propertiesPath(blobId));
    metricsService.recordDeletion(Long.parseLong(properties.getProperty(SIZE, "0")));
    return true;
  }

  @Override
  public BlobStoreMetrics getMetrics() {
    return metricsService.getMetrics();
  }

  @Override
  public Stream<BlobId> getBlobIdStream() {
    String content = prefix() + "content/";
    return s3.listKeys(getConfiguredBucket(), content)
        .filter(key -> key.endsWith(".properties") && !key.startsWith(content + "directpath/"))
        .map(key -> new BlobId(key.substring(content.length(), key.length() - ".properties".length())));
  }

  @Override
  public Stream<BlobId> getDirectPathBlobIdStream(final String prefix) {
    String directPath = prefix() + "content/directpath/";
    return s3.listKeys(getConfiguredBucket(), directPath + prefix)
        .filter(key -> key.endsWith(".properties"))
        .map(key -> BlobIdLocationResolver.directPathId(
            key.substring(directPath.length(), key.length() - ".properties".length())));
  }

  @Override
  @Nullable
  public BlobAttributes getBlobAttributes(final BlobId blobId) {
    Map<String, String> headers = headers(readProperties(blobId));
    return headers == null ? null : new BlobAttributes()
    {
      @Override
      public Map<String, String> getHeaders() {
        return headers;
      }

      @Override
      public Optional<String> getOriginalLocation() {
        return Optional.empty();
      }
    };
  }

  @Override
  public void setBlobAttributes(final BlobId blobId, final BlobAttributes attributes) {
    Properties properties = readProperties(blobId);
    if (properties == null) {
      throw new BlobStoreException("Blob not found: " + blobId, blobId);
    }
    writeProperties(blobId, attributes.getHeaders(), metrics(properties));
  }

  private void writeProperties(final BlobId id, final Map<String, String> headers, final BlobMetrics metrics) {
    Properties properties = new Properties();
    properties.putAll(headers);
    properties.setProperty(CREATED, metrics.getCreationTime().toString());
    properties.setProperty(SHA1, metrics.getSha1Hash());
    properties.setProperty(SIZE, Long.toString(metrics.getContentSize()));
    StringWriter text = new StringWriter();
    try {
      properties.store(text, null);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    s3.putObject(getConfiguredBucket(), propertiesPath(id), text.toString());
  }

  @Nullable
  private Properties readProperties(final BlobId id) {
    try (InputStream in = s3.getObject(getConfiguredBucket(), propertiesPath(id))) {
      if (in == null) {
        return null;
      }
      Properties properties = new Properties();
      properties.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
      return properties;
    }
    catch (IOException e) {
      throw new BlobStoreException("Failed to read blob: " + e.getMessage(), e, id);
    }
  }

  @Nullable
  private static Map<String, String> headers(@Nullable final Properties properties) {
    if (properties == null) {
      return null;
    }
    Map<String, String> headers = new HashMap<>();
    properties.stringPropertyNames().stream().filter(key -> !key.startsWith("@"))
        .forEach(key -> headers.put(key, properties.getProperty(key)));
    return headers;
  }

  private static BlobMetrics metrics(final Properties properties) {
    return new BlobMetrics(OffsetDateTime.parse(properties.getProperty(CREATED)), properties.getProperty(SHA1),
        Long.parseLong(properties.getProperty(SIZE)));
  }

  /**
   * A blob of this store: its headers and metrics read when made, its bytes when read.
   */
  public class S3Blob
      extends BlobSupport
  {
    private final BlobId blobId;

    private final Properties properties;

    protected S3Blob(final S3BlobStore store, final BlobId blobId) {
      this.blobId = blobId;
      this.properties = store.readProperties(blobId);
    }

    @Override
    public BlobId getId() {
      return blobId;
    }

    @Override
    public Map<String, String> getHeaders() {
      return properties == null ? Map.of() : headers(properties);
    }

    @Override
    public InputStream getInputStream() {
      InputStream in = s3.getObject(getConfiguredBucket(), contentPath(blobId));
      if (in == null) {
        throw new BlobStoreException("Blob content missing: " + blobId, blobId);
      }
      return in;
    }

    @Override
    public BlobMetrics getMetrics() {
      return properties == null ? null : metrics(properties);
    }
  }
}
