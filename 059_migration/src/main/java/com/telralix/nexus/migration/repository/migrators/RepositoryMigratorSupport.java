/*
 * Migrates one repository's change entries into this repository, with format-specific steps left
 * to subclasses. init must run once to bind the assistant, target repository and ingest method;
 * every later getter and processChange checks this. processChange sends creates and updates to
 * createOrUpdate, which records metadata, then optionally ingests bytes, then calls the firewall
 * hook. Deletes go to the subclass delete hook. Content arrives by hard link, local copy, or
 * download retried under the shared request monitor. Helpers read the asset's nested attributes
 * and build temp blobs from either the source storage directory or the content client.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashCode;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.RepositoryClient;
import com.telralix.nexus.migration.client.RepositoryContentClient;
import com.telralix.nexus.migration.client.http.ClientRequestMonitor;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import com.telralix.nexus.migration.repository.IngestMethod;
import com.telralix.nexus.migration.repository.RepositoryMigrator;

import jakarta.inject.Inject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.ServerErrorException;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class RepositoryMigratorSupport extends ComponentSupport implements RepositoryMigrator
{

  protected static final String ASSET_KIND = "asset_kind";

  /**
   * Key of the asset attribute child whose entries are keyed by hash algorithm name; getHashCodes
   * reads it.
   */
  public static final String CHECKSUM = "checksum";

  public static final String CONTENT = "content";

  public static final String CUSTOM = "custom";

  public static final String CONTENT_TYPE = "content_type";

  protected static final String GROUP = "group";

  public static final String LAST_UPDATED = "last_updated";

  protected static final String NAME = "name";

  protected static final String UPLOADED_BY = "request.user";

  protected static final String UPLOADED_BY_IP = "request.address";

  /**
   * Stored under the CUSTOM child as a string of epoch milliseconds, which getLastUploaded turns
   * into a DateTime.
   */
  public static final String UPLOADED_DATE = "storageItem-created";

  public static final String LAST_ACCESSED = "last_accessed";

  public static final String SIZE = "size";

  public static final String VERSION = "version";

  private MigrationAssistant assistant;

  /**
   * Set only at the end of init, so a failed argument check leaves the instance uninitialized and
   * init can be called again.
   */
  private volatile boolean initialized = false;

  private Repository repository;

  private IngestMethod ingestMethod;

  private ClientRequestMonitor requestMonitor;

  /**
   * Read once per instance from the system property named after this class plus ".ingest", default
   * true; when false, createOrUpdate records metadata and runs the firewall step but copies no
   * bytes.
   */
  private boolean ingestBytes =
      SystemPropertiesHelper.getBoolean(RepositoryMigratorSupport.class.getName() + ".ingest", true);

  private RepositoryClient repositoryClient;

  private RepositoryContentClient contentClient;

  /**
   * Filled on first use by getStorageDir from the repository client, then reused for every later
   * change.
   */
  private volatile Path storageDir;

  @Inject
  public void setRequestMonitor(final ClientRequestMonitor requestMonitor) {
    this.requestMonitor = checkNotNull(requestMonitor);
  }

  /**
   * Must be called exactly once before any other instance method; a second call fails with
   * IllegalStateException, and null arguments throw NullPointerException.
   */
  public void init(final MigrationAssistant assistant, final Repository repository, final IngestMethod ingestMethod) {
    checkState(!initialized, "Already initialized");
    this.assistant = checkNotNull(assistant);
    this.repository = checkNotNull(repository);
    this.ingestMethod = checkNotNull(ingestMethod);
    log.debug("Ingesting content for repository {} using method {}", repository.getName(), ingestMethod);
    if (!ingestBytes) {
      log.info("Upgrade will not ingest content bytes, only metadata.");
    }
    initialized = true;
  }

  protected void ensureInitialized() {
    checkState(initialized, "Not initialized");
  }

  public Repository getRepository() {
    ensureInitialized();
    return repository;
  }

  public IngestMethod getIngestMethod() {
    ensureInitialized();
    return ingestMethod;
  }

  /**
   * A null type throws NullPointerException. CREATE_DELETED and UPDATE_DELETED are treated as
   * deletes, so "UPDATE_DELETED" calls delete. PARSE_PACKAGE_ERROR is rethrown as a checked
   * Exception carrying the change's message, and any other type throws IllegalArgumentException.
   */
  public void processChange(final ChangeEntryXO change) throws Exception {
    ensureInitialized();
    log.trace("Processing change: {}", change);

    String type = checkNotNull(change.getChange().getType());
    switch (type) {
      case "CREATE":
      case "UPDATE":
        createOrUpdate(change);
        break;
      case "DELETE":
      case "CREATE_DELETED":
      case "UPDATE_DELETED":
        delete(change);
        break;
      case "PARSE_PACKAGE_ERROR":
        throw new Exception(change.getChange().getMessage());
      default:
        throw new IllegalArgumentException("Unknown change type " + type);
    }
  }

  public String calculatePath(final ChangeEntryXO change) {
    return change.getChange().getPath();
  }

  /**
   * A change with no asset is logged and skipped entirely, so it gets no metadata, content or
   * firewall call. Otherwise metadata is always recorded before content, and the firewall hook
   * runs even when byte ingestion is off.
   */
  private void createOrUpdate(final ChangeEntryXO change) throws IOException, InterruptedException {
    if (change.getChange().getAsset() == null) {
      log.error("{} isn't migrated. See more information in the NXRM 2 logs", change.getChange().getPath());
      return;
    }
    recordMetadata(change);
    if (ingestBytes) {
      ingestContent(change);
    }
    createOrUpdateFirewall(change);
  }

  protected abstract void createOrUpdateFirewall(ChangeEntryXO change);

  public abstract List<HashAlgorithm> getRequiredHashAlgorithms();

  protected abstract void delete(ChangeEntryXO change) throws IOException;

  protected abstract void recordMetadata(ChangeEntryXO change) throws IOException;

  /**
   * The switch has no default, so any ingest method not listed here copies no content.
   */
  protected void ingestContent(final ChangeEntryXO change) throws IOException, InterruptedException {
    switch (ingestMethod) {
      case FS_LINK:
        hardLinkContent(change);
        break;
      case FS_COPY:
        streamContent(change);
        break;
      case DOWNLOAD:
        streamWithRetry(change);
        break;
    }
  }

  private void streamWithRetry(final ChangeEntryXO change) throws InterruptedException {
    // The first attempt always runs and the condition is checked after every failed attempt, so
    // the monitor decides when to stop retrying. The loop ends after the first success. IOException
    // and ServerErrorException are reported and retried, while other exceptions propagate.
    do {
      try {
        // The monitor may pause before each attempt, including the first, so it can throttle
        // request rates across changes.
        requestMonitor.maybeDelayRequest();
        streamContent(change);
        requestMonitor.requestSuccessful();
        break;
      }
      catch (IOException | ServerErrorException e) {
        requestMonitor.requestFailed(e.getMessage());
      }
    }
    while (requestMonitor.isIndefiniteRetry());
  }

  protected abstract void streamContent(ChangeEntryXO change) throws IOException;

  protected abstract void hardLinkContent(ChangeEntryXO change) throws IOException;

  @Inject
  public void setRepositoryClient(final RepositoryClient repositoryClient) {
    this.repositoryClient = checkNotNull(repositoryClient);
  }

  @Inject
  public void setContentClient(final RepositoryContentClient contentClient) {
    this.contentClient = checkNotNull(contentClient);
  }

  /**
   * The first call asks the repository client for the source repository's storage directory and
   * turns it into a Path.
   */
  protected Path getStorageDir() {
    if (storageDir == null) {
      storageDir = Paths.get(repositoryClient.get(assistant, repository.getName()).getStorageDir());
    }
    return storageDir;
  }

  protected Path getStoragePath(final ChangeEntryXO change) {
    Path storagePath = getStorageDir().resolve(getItemPath(change));

    // File.length also returns 0 for a path that does not exist, so a missing file logs the same
    // zero-length message; the path is still returned.
    if (storagePath.toFile().length() == 0) {
      logEmptyAsset(change);
    }

    return storagePath;
  }

  private void logEmptyAsset(final ChangeEntryXO changeEntryXO) {
    log.info(
        "Found zero-length path {} in repository {}. Proceeding with migration.",
        changeEntryXO.getChange().getPath(),
        repository.getName());
  }

  /**
   * Removes a single leading slash, turning "/com/a.jar" into "com/a.jar". Without this,
   * Path.resolve would treat the value as absolute and ignore the storage directory.
   */
  protected String getItemPath(final ChangeEntryXO change) {
    return change.getChange().getPath().replaceFirst("^/", "");
  }

  protected String getAssetName(final ChangeEntryXO change) {
    return change.getChange().getAsset().getName().replaceFirst("^/", "");
  }

  protected String getContentType(final ChangeEntryXO change) {
    return change.getChange().getAsset().attributes().child(CONTENT).get(CONTENT_TYPE, String.class);
  }

  /**
   * The last_updated value is parsed with Joda's ISO parser, so it must be an ISO-8601 timestamp
   * string.
   */
  protected DateTime getLastUpdated(final ChangeEntryXO change) {
    return DateTime
        .parse(change.getChange().getAsset().attributes().child(CONTENT).get(LAST_UPDATED, String.class));
  }

  @Nullable
  protected DateTime getLastUploaded(final ChangeEntryXO change) {
    // A missing value gives null; a non-numeric value throws NumberFormatException from
    // Long.valueOf.
    String uploadedDate = change.getChange().getAsset().attributes().child(CUSTOM).get(UPLOADED_DATE, String.class);
    return uploadedDate == null ? null : new DateTime(Long.valueOf(uploadedDate));
  }

  @Nullable
  protected TempBlob getTempBlob(final ChangeEntryXO change) {
    return getTempBlob(change, ImmutableMap.of());
  }

  /**
   * Only FS_COPY reads the local file; every other ingest method fetches through the content
   * client. A null result happens only on the copy path when the file is absent. An empty blob is
   * logged but still returned.
   */
  @Nullable
  protected TempBlob getTempBlob(final ChangeEntryXO change, final Map<String, String> headers) {
    TempBlob tempBlob;
    if (IngestMethod.FS_COPY == ingestMethod) {
      tempBlob = getTempBlobFromCopy(change, headers);
    }
    else {
      tempBlob = getTempBlobFromContentClient(change, headers);
    }

    if (tempBlob != null && tempBlob.getBlob().getMetrics().getContentSize() == 0) {
      logEmptyAsset(change);
    }
    return tempBlob;
  }

  protected abstract TempBlob createTempBlob(InputStream inputStream,
                                             Map<String, String> headers,
                                             Iterable<HashAlgorithm> hashAlgorithms);

  /**
   * The stream is closed once createTempBlob returns. An IOException is treated as a skip when the
   * file is gone by then, and otherwise rethrown unchecked.
   */
  private TempBlob getTempBlobFromCopy(final ChangeEntryXO change, final Map<String, String> headers) {
    Path path = getStoragePath(change);
    if (!Files.exists(path)) {
      log.debug("File {} not found, skipping", path);
      return null;
    }

    try (InputStream inputStream = new FileInputStream(path.toFile())) {
      return createTempBlob(inputStream, headers, getRequiredHashAlgorithms());
    }
    catch (IOException e) {
      // TODO investigate if this check is necessary. Why would an exception be thrown if the file doesn't exist?
      if (!Files.exists(path)) {
        log.debug("File {} not found, skipping", path);
        return null;
      }
      else {
        throw new RuntimeException(e);
      }
    }
  }

  private TempBlob getTempBlobFromContentClient(final ChangeEntryXO change, final Map<String, String> headers) {
    // The client is queried with the item path without its leading slash; any IOException,
    // including one raised while closing the stream, is rethrown as RuntimeException.
    try (InputStream inputStream = contentClient.get(assistant, repository.getName(), getItemPath(change))) {
      return createTempBlob(inputStream, headers, getRequiredHashAlgorithms());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets the hash codes for this asset
   */
  protected final Map<HashAlgorithm, HashCode> getHashCodes(final ChangeEntryXO change,
                                                            final List<HashAlgorithm> algorithms)
  {
    // Only algorithms that have a recorded checksum appear in the result, in the order of the
    // given list, so an asset with just one of two requested checksums yields a one-entry map.
    // Guava's HashCode.fromString rejects odd-length or non-hex strings with
    // IllegalArgumentException.
    NestedAttributesMap checksums = change.getChange().getAsset().attributes().child(CHECKSUM);
    Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
    for (HashAlgorithm algorithm : algorithms) {
      String checksum = checksums.get(algorithm.name(), String.class);
      if (checksum != null) {
        hashes.put(algorithm, HashCode.fromString(checksum));
      }
    }
    return hashes;
  }

  protected Map<HashAlgorithm, HashCode> getHashCodes(final ChangeEntryXO change) {
    return getHashCodes(change, getRequiredHashAlgorithms());
  }

  protected long getSize(final ChangeEntryXO change) {
    // require throws when the size attribute is absent; reading it as Number accepts both integer
    // and long values.
    Number size = change.getChange().getAsset().attributes().child(CONTENT).require(SIZE, Number.class);
    return size.longValue();
  }
}
