/*
 * Abstract base for reconcile tasks that works out which time window and which blobs a run covers,
 * and how each blob maps back to a repository asset. The window comes from one of two sources.
 * Under the "dates" scope, the configured start and end days are used. Otherwise, the configured
 * days, hours and minutes are subtracted from an instant captured once at construction. For each
 * blob, buildContext first tries the blob store's own attributes, following a recorded original
 * location when there is one. If that yields no context, it falls back to reconcile data loaded
 * from the database, keyed by the blob id's unique string.
 */
package com.telralix.nexus.reconcile.task;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetReconcileData;
import org.sonatype.nexus.repository.content.store.AssetBlobDAO;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ReconcileTaskSupport
    extends TaskSupport
{
  private static final Logger LOG = LoggerFactory.getLogger(ReconcileTaskSupport.class);

  /**
   * Read once when the class loads; without the system property the batch size is 100.
   */
  public static final int BATCH_SIZE = SystemPropertiesHelper.getInteger("nexus.reconcile.plan.batchSize", 100);

  public static final String SINCE_DAYS = "sinceDays";

  public static final String SINCE_HOURS = "sinceHours";

  public static final String SINCE_MINUTES = "sinceMinutes";

  public static final String START_DATE = "reconcileStartDate";
  public static final String END_DATE = "reconcileEndDate";
  public static final String TASK_SCOPE = "taskScope";

  public static final String NULL_REPOSITORY_NAME_PLACEHOLDER = "undefined";

  protected final NodeAccess nodeAccess;

  protected final Map<String, FormatStoreManager> formatStoreManagers;
  public static final int DEFAULT_DURATION_IN_MINUTES_VALUE = 30;

  protected final RepositoryManager repositoryManager;

  protected BlobStoreManager blobStoreManager;

  /**
   * Captured in the constructor so that getFrom and getTo measure from the same instant for the
   * whole life of this task instance, however long the run takes.
   */
  private final OffsetDateTime currentDate;

  protected ReconcileTaskSupport(
      final NodeAccess nodeAccess,
      final RepositoryManager repositoryManager,
      final List<FormatStoreManager> formatStoreManagers,
      final BlobStoreManager blobStoreManager)
  {
    this.nodeAccess = checkNotNull(nodeAccess);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.formatStoreManagers = QualifierUtil.buildQualifierBeanMap(checkNotNull(formatStoreManagers));
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.currentDate = UTC.now();
  }

  @Override
  public String getMessage() {
    return "Uses blobs in a blobstore to restore assets to a repository";
  }

  /**
   * In duration scope, settings of one day, two hours and zero minutes give a 26-hour duration, so
   * the window starts 26 hours before currentDate. If all three values are zero or below, for
   * example when none is configured, the window falls back to 30 minutes.
   */
  protected OffsetDateTime getFrom() {
    if (isScopeDates()) {
      return parseDate(START_DATE);
    }
    else {
      int days = getDurationValue(SINCE_DAYS, 0);
      int hours = getDurationValue(SINCE_HOURS, 0);
      int minutes = getDurationValue(SINCE_MINUTES, 0);
      if (minutes <= 0 && hours <= 0 && days <= 0) {
        minutes = DEFAULT_DURATION_IN_MINUTES_VALUE;
      }
      Duration duration = Duration.ofDays(days).plusHours(hours).plusMinutes(minutes);
      return currentDate.minus(duration);
    }
  }

  /**
   * The end of the window is the close of the configured end day in "dates" scope; otherwise it is
   * the construction instant that getFrom counts back from.
   */
  protected OffsetDateTime getTo() {
    return isScopeDates() ? parseDate(END_DATE) : currentDate;
  }

  /**
   * The configured value is a comma-separated list. Each entry is trimmed and the result goes into
   * a set, so "a, b ,a" yields {a, b}. A null or empty setting yields an empty set.
   */
  protected Set<String> highPriorityRepositories() {
    String repositoryNames = getConfiguration().getString("repositoryName");
    if (repositoryNames != null && !repositoryNames.isEmpty()) {
      return Arrays.stream(repositoryNames.split(",")).map(String::trim).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  protected AssetBlobStore<AssetBlobDAO> getAssetBlobStore(final String format) {
    return formatStoreManagers.get(format).assetBlobStore("nexus");
  }

  /**
   * Parses the blob store names the same way as the repository names: comma-separated, trimmed,
   * with duplicates collapsed, and an empty set when the setting is null or empty.
   */
  protected Set<String> getBlobStoresFromConfiguration() {
    String blobStoreNames = getConfiguration().getString("blobstoreName");
    if (blobStoreNames != null && !blobStoreNames.isEmpty()) {
      return Arrays.stream(blobStoreNames.split(",")).map(String::trim).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  /**
   * A null result from the blob store path is the only trigger for the database fallback, so any
   * branch of buildContextFromBlobStore that returns null sends the blob to buildContextFromDb.
   */
  protected TaskContext buildContext(
      final BlobStore blobStore,
      final BlobId blobId,
      final Map<String, AssetReconcileData> assetReconcileDataMap)
  {
    // Fall back to database data when the blob store yields no context
    TaskContext taskContext = buildContextFromBlobStore(blobStore, blobId);
    if (taskContext == null) {
      return buildContextFromDb(blobStore, blobId, assetReconcileDataMap);
    }
    return taskContext;
  }

  protected TaskContext buildContextFromBlobStore(final BlobStore blobStore, final BlobId blobId) {
    // These attributes are read at the given blob id first, because they alone tell whether the
    // blob records an original location elsewhere.
    BlobAttributes attributes = blobStore.getBlobAttributes(blobId);

    BlobId originalBlobId = getOriginalBlobId(attributes, blobId);

    log.debug("buildContextFromBlobStore - blobId: {}, path: {}, blobCreatedRef: {}, originalBlobId: {}, originalBlobCreatedRef: {}, equals: {}", 
        blobId.asUniqueString(), blobId.getBlobstorePath(), blobId.getBlobCreatedRef(), 
        originalBlobId.asUniqueString(), originalBlobId.getBlobCreatedRef(), blobId.equals(originalBlobId));

    // When the original blob location differs, re-read the attributes from it if they exist.
    boolean hasDifferentLocation = !Objects.equals(blobId.getBlobCreatedRef(), originalBlobId.getBlobCreatedRef());
    log.debug("hasDifferentLocation: {}", hasDifferentLocation);
    if (hasDifferentLocation) {
      log.debug("Re-reading attributes from original location. Current blobId: {}, Original blobId: {}", 
          blobId.asUniqueString(), originalBlobId.asUniqueString());
      BlobAttributes originalAttributes = blobStore.getBlobAttributes(originalBlobId);
      if (originalAttributes != null) {
        log.debug("Successfully retrieved original attributes. Deleted flag: {}", originalAttributes.isDeleted());
        attributes = originalAttributes;
      }
    }

    // The context is keyed by the original id, while the third argument records whether the id we
    // were given is identical to it.
    TaskContext context = new TaskContext(blobStore, originalBlobId, blobId.equals(originalBlobId));
    context.withBlob(blobStore.get(originalBlobId, true));
    // A null from withBlobAttributes ends this path with null, which sends buildContext to the
    // database fallback.
    context = context.withBlobAttributes(attributes);
    if (context != null) {
      context.withProperties(context.getBlobAttributes().getProperties());
      // The repository is set only when the blob's properties carry a repository name. Otherwise
      // the context keeps no repository.
      String repositoryName = context.getProperties().getProperty("@Bucket.repo-name");
      if (repositoryName != null) {
        context.withRepository(repositoryManager.get(repositoryName));
      }
    }
    else {
      return null;
    }
    // No need to re-read blobAttributes here, just update path as per the header info
    String path = context.getBlobAttributes().getHeaders().get(BlobStore.BLOB_NAME_HEADER);
    context.withPath(path);
    return context;
  }

  /**
   * Three cases are handled. If there are no attributes or no original location, the given id is
   * returned unchanged. A non-blank location is parsed with BlobRef's date-time pattern and
   * becomes the created reference, in UTC, of a new id with the same unique string. A blank
   * location gives a new id built from the unique string alone.
   */
  private static BlobId getOriginalBlobId(final BlobAttributes attributes, final BlobId blobId) {
    Optional<String> originalLocation = Optional.ofNullable(attributes)
        .flatMap(BlobAttributes::getOriginalLocation);
    if (originalLocation.isPresent()) {
      String location = originalLocation.get();
      if (!location.isBlank()) {
        LocalDateTime localDateTime = LocalDateTime.parse(location, BlobRef.DATE_TIME_FORMATTER);
        return new BlobId(blobId.asUniqueString(), localDateTime.atOffset(ZoneOffset.UTC));
      } else {
        LOG.debug("Computing vol-chap original location for blob with empty originalLocation: {}",
            blobId.asUniqueString());
        return new BlobId(blobId.asUniqueString());
      }
    }
    return blobId;
  }

  protected TaskContext buildContextFromDb(final BlobStore blobStore,
                                           final BlobId blobId,
                                           final Map<String, AssetReconcileData> assetReconcileDataMap)
  {
    // Both lookups use the blob id's unique string. When there is no entry for it, the repository
    // stays null and the path falls back to the blob store path derived from the id.
    TaskContext context = new TaskContext(blobStore, blobId);
    Repository repository = Optional.ofNullable(assetReconcileDataMap.get(blobId.asUniqueString()))
        .map(r -> repositoryManager.get(r.getRepository())).orElse(null);
    String assetPath = Optional.ofNullable(assetReconcileDataMap.get(blobId.asUniqueString()))
        .map(AssetReconcileData::getPath).orElse(blobId.getBlobstorePath());
    context.withRepository(repository);
    context.withPath(assetPath);
    // Only this database path sets the notify-only flag. It defaults to true when the setting is
    // absent.
    context.withOnlyNotify(isOnlyNotify());
    return context;
  }

  private boolean isScopeDates() {
    // Any scope other than exactly "dates", including the "duration" default, selects the
    // duration-based window.
    String taskScope = getConfiguration().getString(TASK_SCOPE, "duration");
    return taskScope.equals("dates");
  }

  /**
   * The configured value must match MM/dd/yyyy. The start key maps to the first instant of that
   * day in UTC, and any other key maps to the last instant of the day, so a range with the same
   * start and end day covers that whole day.
   */
  private OffsetDateTime parseDate(String keyDate) {
    String date = getConfiguration().getString(keyDate, null);
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    LocalDate localDate = LocalDate.parse(date, formatter);
    if (keyDate.equals(START_DATE)) {
      return localDate.atTime(LocalTime.MIN).atOffset(ZoneOffset.UTC);
    }
    else {
      return localDate.atTime(LocalTime.MAX).atOffset(ZoneOffset.UTC);
    }
  }

  protected boolean isOnlyNotify() {
    return getConfiguration().getBoolean("onlyNotify", true);
  }

  /**
   * A value that cannot be read as an integer is treated like a missing one and yields the
   * supplied default, so it never aborts window calculation.
   */
  protected int getDurationValue(final String duration, final int defaultValue) {
    try {
      return getConfiguration().getInteger(duration, defaultValue);
    }
    catch (NumberFormatException ignored) {
      return defaultValue;
    }
  }
}
