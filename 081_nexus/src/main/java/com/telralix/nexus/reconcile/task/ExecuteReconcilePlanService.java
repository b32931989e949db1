/*
 * Runs reconcile plans one at a time until PlanManager returns no further plan or a cancellation
 * is requested. execute reads optional plan ids from the task configuration, puts those plans back
 * to the planned state, and then loops over getPlanForExecution. executePlan loads a batch of
 * detail rows and dispatches each one by its Action to one of five paths: logging only,
 * re-creating blob properties, re-creating database records, deleting asset records, or undeleting
 * a soft-deleted blob. Each outcome is reported back to PlanManager. A run-wide counter, timing
 * fields and a per-format migration cache are shared across plans, and setTaskConfiguration must
 * be called before call, since execute reads the configuration without a null check.
 */
package com.telralix.nexus.reconcile.task;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.reconcile.task.ReconcileTaskSupport.BATCH_SIZE;
import static java.util.stream.Collectors.toMap;
import static org.sonatype.nexus.common.QualifierUtil.buildQualifierBeanMap;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.PlanManager;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsData;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.softdeleted.SoftDeletedBlobsStore;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.blobstore.restore.RestoreBlobStrategy;
import org.sonatype.nexus.blobstore.restore.datastore.AssetBlobRefFormatCheck;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.maintenance.MaintenanceService;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance on each retrieval, so the processed counter,
 * the timers and the migration cache are not shared with other task runs.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Scope("prototype")
public class ExecuteReconcilePlanService
    extends ComponentSupport
    implements Callable<Boolean>
{
  /**
   * Strategies are keyed by qualifier name, and createDbRecords looks them up by the repository's
   * format value.
   */
  private final Map<String, RestoreBlobStrategy> restoreBlobStrategies;

  private final BlobStoreManager blobStoreManager;

  private final PlanManager planManager;

  /**
   * This is the shared singleton token. It is consulted between plans and before each detail row,
   * so a cancellation takes effect at row granularity.
   */
  private final CancellationToken cancellationToken;

  /**
   * Used only on the RESTORE_SOFT_DELETE path, to drop the soft-delete record after the blob is
   * undeleted.
   */
  private final SoftDeletedBlobsStore softDeletedBlobsStore;

  private final RepositoryManager repositoryManager;

  private final MaintenanceService maintenanceService;

  private final AssetBlobRefFormatCheck assetBlobRefFormatCheck;

  /**
   * Keyed by format value. A true entry means every plan for a repository of that format is
   * completed without touching any blob.
   */
  private final Map<String, Boolean> formatAssetBlobRefNotMigrated = new ConcurrentHashMap<>();

  private TaskConfiguration taskConfiguration;

  /**
   * Counts detail rows attempted in this run, whether they succeed or fail, summed across all
   * plans.
   */
  private long processed = 0;

  /**
   * Overwritten at the start of execute, so elapsed time is measured from the run start rather
   * than from construction.
   */
  private long startTime = System.currentTimeMillis();

  /**
   * Not reset by execute. Progress lines are emitted at most once per LOG_INTERVAL, counted from
   * the last emitted line.
   */
  private long lastLogTime = System.currentTimeMillis();

  /**
   * 1000 * 60 = 60,000 ms, so progress is logged about once a minute.
   */
  private static final long LOG_INTERVAL = 1000 * 60;

  @Inject
  public ExecuteReconcilePlanService(
      final AssetBlobRefFormatCheck assetBlobRefFormatCheck,
      final List<RestoreBlobStrategy> restoreBlobStrategiesList,
      final BlobStoreManager blobStoreManager,
      final PlanManager planManager,
      final RepositoryManager repositoryManager,
      final CancellationToken cancellationToken,
      final SoftDeletedBlobsStore softDeletedBlobsStore,
      final MaintenanceService maintenanceService)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.assetBlobRefFormatCheck = checkNotNull(assetBlobRefFormatCheck);
    this.restoreBlobStrategies = buildQualifierBeanMap(checkNotNull(restoreBlobStrategiesList));
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.planManager = checkNotNull(planManager);
    this.cancellationToken = checkNotNull(cancellationToken);
    this.softDeletedBlobsStore = softDeletedBlobsStore;
    this.maintenanceService = checkNotNull(maintenanceService);
  }

  protected boolean execute() {
    startTime = System.currentTimeMillis();
    log.info("Starting process of reconcile plans");

    // Example: "3,,7" splits into "3", "", "7", and the empty entry is filtered, giving {3, 7}.
    // The default "" splits into a single empty string, giving an empty set. Any non-numeric or
    // space-padded entry makes Integer.valueOf throw before any plan runs.
    String planIdsString = taskConfiguration.getString("planIds", "");
    Set<Integer> planIds = Arrays.stream(planIdsString.split(","))
        .filter(it -> !it.isEmpty())
        .map(Integer::valueOf)
        .collect(Collectors.toSet());

    // Only explicitly requested plans are reset. With an empty set nothing is reset, and the same
    // empty set is passed to getPlanForExecution.
    if (!planIds.isEmpty()) {
      planManager.resetReconcilePlansWithDetailsToPlannedState(planIds);
    }
    ReconcilePlanData plan = planManager.getPlanForExecution(planIds);
    // Termination depends on every executePlan call ending in markPlanExecuted, either directly or
    // through markAsCompleted, so that the next lookup can move on.
    while (plan != null && !isCancelled()) {
      executePlan(plan);
      plan = planManager.getPlanForExecution(planIds);
    }
    log.info("Finished process of reconcile plans. Processed {} in {}", processed, getElapsedTime());
    // Returns true even when the loop stopped because of cancellation.
    return true;
  }

  public void setTaskConfiguration(final TaskConfiguration taskConfiguration) {
    this.taskConfiguration = taskConfiguration;
  }

  private void executePlan(ReconcilePlanData plan) {
    String repositoryName = plan.getRepository();
    // In some corner cases repository can be undefined
    if (repositoryName.equals("undefined")) {
      markAsCompleted(plan.id());
      return;
    }
    Repository repository = repositoryManager.get(repositoryName);
    // If repositoryManager returns null, getFormat throws inside isAssetBlobRefNotMigrated. That
    // exception is caught there and true is returned, so the plan is also just marked completed.
    if (isAssetBlobRefNotMigrated(repository)) {
      markAsCompleted(plan.id());
      return;
    }

    // At most BATCH_SIZE rows are processed per call, and the plan is marked executed after this
    // single batch.
    List<ReconcilePlanDetailsData> planDetails = planManager.getPlanDetailsForExecution(plan.id(), BATCH_SIZE);
    log.info("Starting execute of plan {}, going to process {} items", plan.id(), planDetails.size());
    String blobStorageName = plan.getBlobStore();

    for (ReconcilePlanDetailsData planDetail : planDetails) {
      if (isCancelled()) {
        break;
      }

      try {
        // Called once per row, not once per plan.
        planManager.markPlanStarted(plan.id());
        executePlanDetails(planDetail, blobStorageName, repositoryName);
        planManager.planDetailsCompleted(planDetail);
      } catch (Exception e) {
        log.error(TASK_LOG_ONLY, "Error restoring blob {}", planDetail.getBlobId(), e);
        planManager.planDetailsFailed(planDetail);
      }
      processed++;
      if (System.currentTimeMillis() - lastLogTime >= LOG_INTERVAL) {
        log.info(TASK_LOG_ONLY, "Elapsed time: {}, processed blobs: {}", getElapsedTime(), processed);
        lastLogTime = System.currentTimeMillis();
      }
    }
    // Still reached after a cancellation break, so a partly processed batch also ends with the
    // plan marked executed.
    planManager.markPlanExecuted(plan.id());
  }

  private void markAsCompleted(Integer planId) {
    // Marks the plan's details completed and then the plan executed, without any blob or database
    // work.
    planManager.markAllPlansAsCompleted(planId);
    planManager.markPlanExecuted(planId);
  }

  /**
   * Example: 90,061,000 ms gives days 1, hours part 1, minutes part 1, seconds part 1, producing
   * "1 day(s)1 hours(s)1 minutes(s)1 seconds(s)". No separators are placed between the parts, and
   * the hours part wraps at 24.
   */
  private String getElapsedTime() {
    long elapsedTimeMillis = System.currentTimeMillis() - startTime;
    Duration duration = Duration.of(elapsedTimeMillis, ChronoUnit.MILLIS);
    StringBuilder elapsed = new StringBuilder();
    long days = duration.toDays();
    if (days > 0) {
      elapsed.append(days).append(" day(s)");
    }
    elapsed
        .append(duration.toHoursPart())
        .append(" hours(s)")
        .append(duration.toMinutesPart())
        .append(" minutes(s)")
        .append(duration.toSecondsPart())
        .append(" seconds(s)");
    return elapsed.toString();
  }

  private void executePlanDetails(ReconcilePlanDetailsData planDetail, final String blobStorageName, final String repositoryName) {
    Action action = planDetail.getAction();
    // The blob id is rebuilt from the row's id plus its date path reference.
    BlobId blobId = new BlobId(planDetail.getBlobId(), planDetail.getDatePathRef());
    BlobStore blobStore = blobStoreManager.get(blobStorageName);
    if (blobStore == null) {
      // This exception propagates to executePlan, which records the row as failed.
      throw new BlobStoreException("Blob store not found", blobId);
    }

    Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      // Unlike a missing blob store, returning here lets executePlan mark the row completed.
      log.error("Repository {} not found", repositoryName);
      return;
    }

    // Assumes the content facet is a ContentFacetSupport. Any other type throws
    // ClassCastException, which marks the row failed.
    ContentFacetSupport facet = (ContentFacetSupport) repository
        .facet(ContentFacet.class);
    Optional<Asset> asset = facet.stores().assetStore
        .readPath(facet.contentRepositoryId(), planDetail.getPath());
    // The asset path is used only in log messages, with "unknown" when no asset exists at the
    // row's path.
    String assetValue = "unknown";
    if (asset.isPresent()) {
      assetValue = asset.get().path();
    }

    // A null action throws NullPointerException here, which marks the row failed. Actions not
    // listed fall to default and are marked completed.
    switch (action) {
      case NOTIFY:
        log.info(TASK_LOG_ONLY,
            "Found issue for the blob {} for repository {}. {}",
            planDetail.getBlobId(),
            blobStorageName,
            planDetail.getType().getMessage()
        );
        break;
      case RECREATE_BLOB_PROPERTIES:
        log.info(TASK_LOG_ONLY, "Re-creating blob properties for asset {} and blob id {} at path {} for repository {}",
            assetValue, blobId, planDetail.getDatePathRef(), repositoryName);
        createProperties(planDetail, repositoryName, blobStore, repository, blobId);
        break;
      case RECREATE_RECORDS:
        log.info(TASK_LOG_ONLY, "Re-creating database records for blob id {} at path {} for repository {}",
            blobId, planDetail.getDatePathRef(), repositoryName);
        createDbRecords(blobStore, blobId, repository, planDetail.getProperties());
        break;
      case DELETE_RECORDS:
        log.info(TASK_LOG_ONLY, "Deleting database records for asset {} for repository {}", assetValue, repositoryName);
        deleteDbRecords(planDetail, blobId, repository);
        break;
      case RESTORE_SOFT_DELETE:
        log.info(TASK_LOG_ONLY, "Restoring soft-deleted asset {} for blob id {} at path {} for repository {}",
            assetValue, blobId, planDetail.getDatePathRef(), repositoryName);
        BlobAttributes blobAttributes = getBlobAttributes(blobStore, blobId, planDetail.getProperties());
        // The predicate accepts every blob. If undelete throws, the soft-delete record is left in
        // place because the next line is skipped.
        blobStore.undelete((bS, bID, blobName) -> true , blobId, blobAttributes, false);
        softDeletedBlobsStore.deleteRecord(blobStorageName, blobId);
        break;
      default:
    }
  }

  private BlobAttributes getBlobAttributes(final BlobStore blobStore, final BlobId blobId, final Map<String, String> properties) {
    // Build headers
    Map<String, String> headers = properties.entrySet().stream()
        .filter(entry -> entry.getKey().startsWith("@"))
        .collect(toMap(k -> k.getKey().substring(1), Map.Entry::getValue));

    // Parse metrics data
    DateTime creationTime = parseDateTime(properties.get("creationTime"));
    String sha1 = properties.get("sha1");
    // "size" is required: a missing value makes Long.parseLong throw, which fails the row.
    long blobSize = Long.parseLong(properties.get("size"));

    // Parse attributes data
    boolean deleted = Boolean.parseBoolean(properties.get("deleted"));
    // A missing "deleted" key parses as false, and a missing reason stays null.
    String deletedReason = properties.get("deletedReason");
    DateTime deletedDateTime = parseDateTime(properties.get("deletedDateTime"));
    BlobMetrics blobMetrics = new BlobMetrics(creationTime, sha1, blobSize);
    BlobAttributes attribute = blobStore.createBlobAttributesInstance(
        blobId,
        headers,
        blobMetrics
    );
    attribute.setDeleted(deleted);
    attribute.setDeletedReason(deletedReason);
    attribute.setDeletedDateTime(deletedDateTime);

    String originalLocation = properties.get("originalLocation");
    if (originalLocation != null) {
      attribute.setOriginalLocation(originalLocation);
    }
    String softDeletedLocation = properties.get("softDeletedLocation");
    if (softDeletedLocation != null) {
      attribute.setSoftDeletedLocation(softDeletedLocation);
    }
    // Write to storage
    attribute.writeProperties();
    return attribute;
  }

  /**
   * Input is epoch milliseconds as text, for example "1700000000000". Converting to local time and
   * back in the same zone keeps the instant, except inside a daylight-saving overlap where atZone
   * picks the earlier offset. Blank or null input gives null, and non-numeric input throws.
   */
  private static DateTime parseDateTime(final @Nullable String date) {
    // Parse the time in the current system local, write it in java time to UTC timezone in ms
    if (Strings2.notBlank(date)) {
      return new DateTime(LocalDateTime
          .ofInstant(Instant.ofEpochMilli(Long.parseLong(date)), ZoneId.systemDefault())
              .atZone(ZoneId.systemDefault())
              .toInstant()
              .toEpochMilli());
    }
    return null;
  }
  private void createProperties(ReconcilePlanDetailsData planDetail, final String repositoryName, final BlobStore blobStore, final Repository repository,
      final BlobId blobId) {
    ContentFacetSupport facet = (ContentFacetSupport) repository
        .facet(ContentFacet.class);

    // If no AssetBlob row matches, the method only logs. The row still counts as completed in
    // executePlan.
    Optional<AssetBlob> assetBlobOpt = getAssetBlob(blobStore, facet, blobId);
    if (!assetBlobOpt.isPresent()) {
      log.error("AssetBlob not found for blob {}. Can't re-create properties", blobId);
      return;
    }

    // The path recorded in the "@BlobStore.blob-name" property is preferred. The row's own path is
    // used only when properties are null or lack that key.
    String assetPath = planDetail.getProperties() != null &&
        planDetail.getProperties().get("@BlobStore.blob-name") != null ?
        planDetail.getProperties().get("@BlobStore.blob-name") :
        planDetail.getPath();
    Optional<Asset> asset = facet.stores().assetStore
        .readPath(facet.contentRepositoryId(), assetPath);

    AssetBlob assetBlob = assetBlobOpt.get();
    Map<String, String> headers = new HashMap<>();
    headers.put("Bucket.repo-name", repositoryName);
    headers.put("BlobStore.blob-name", assetPath);
    headers.put("BlobStore.created-by", assetBlob.createdBy().orElse(""));
    headers.put("BlobStore.created-by-ip", assetBlob.createdByIp().orElse(""));
    headers.put("BlobStore.content-type", assetBlob.contentType());

    Map<String, String> checksums = assetBlob.checksums();
    // Stays empty when no checksums exist. When checksums exist but lack a SHA1 entry, sha1
    // becomes null.
    String sha1 = "";
    if (!checksums.isEmpty()) {
      sha1 = checksums.get(HashAlgorithm.SHA1.name());
    }
    DateTime creationTime = new DateTime(assetBlob.blobCreated().toInstant().toEpochMilli());

    BlobMetrics blobMetrics = new BlobMetrics(creationTime, sha1, assetBlob.blobSize());
    // The last-downloaded time is set only when an asset exists at assetPath.
    asset.ifPresent(value -> blobMetrics.setLastDownloaded(value.lastDownloaded().orElse(null)));
    // Properties are written to the concrete store holding the bytes, not to a group wrapper.
    BlobStore targetBlobStore = resolveBlobStore(blobStore, blobId);
    targetBlobStore.createBlobAttributes(blobId, headers, blobMetrics);
  }

  @VisibleForTesting
  BlobStore resolveBlobStore(final BlobStore blobStore, final BlobId blobId) {
    // For a group, the first member whose bytes exist for this blob id is chosen. If no member has
    // them, the method throws, and the row is marked failed.
    if (blobStore instanceof BlobStoreGroup) {
      BlobStoreGroup group = (BlobStoreGroup) blobStore;
      BlobStore memberBlobStore = group.getMembers().stream()
          .filter(member -> member.bytesExists(blobId))
          .findFirst()
          .orElseThrow(
              () -> new BlobStoreException("Unable to find member blobstore containing blob data for " + blobId,
                  blobId));
      log.debug("Found blob {} in member blobstore {}", blobId,
          memberBlobStore.getBlobStoreConfiguration().getName());
      return memberBlobStore;
    } else {
      return blobStore;
    }
  }

  private void deleteDbRecords(ReconcilePlanDetailsData planDetailsData, final BlobId blobId, final Repository repository) {
    ContentFacetSupport facet = (ContentFacetSupport) repository
        .facet(ContentFacet.class);
    Optional<Asset> asset = facet.stores().assetStore
        .readPath(facet.contentRepositoryId(), planDetailsData.getPath());

    if (asset.isPresent()) {
      // The asset is removed through MaintenanceService rather than through the asset store
      // directly.
      maintenanceService.deleteAsset(repository, asset.get());
      log.debug("Deleted asset {}", asset.get());
    } else {
      log.error("Can't delete Asset record for blob {}. Can't delete properties", blobId);
    }
  }

  private void createDbRecords(final BlobStore blobStore, final BlobId blobId, final Repository repository, Map<String, String> properties) {
    // The blob is fetched before the attributes are built. getBlobAttributes below also rewrites
    // the properties file.
    Blob blob = blobStore.get(blobId, true);
    BlobAttributes blobAttributes = getBlobAttributes(blobStore, blobId, properties);
    RestoreBlobStrategy restoreBlobStrategy = restoreBlobStrategies.get(repository.getFormat().getValue());

    // With no strategy for the format, no database records are restored, although the properties
    // have already been written.
    if (restoreBlobStrategy != null) {
      restoreBlobStrategy.restore(blobAttributes.getProperties(), blob, blobStore, false);
      // after is invoked once per restored blob, with true as its first argument.
      restoreBlobStrategy.after(true, repository);
    }
  }

  private Optional<AssetBlob> getAssetBlob(final BlobStore blobStore, final ContentFacetSupport facet, final BlobId blobId) {
    String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
    // The reference combines this node's name, the blob store name, the unique blob id string and
    // the blob's created reference.
    BlobRef blobRef = new BlobRef(facet.nodeName(), blobStoreName, blobId.asUniqueString(),
        blobId.getBlobCreatedRef());
    return facet.stores().assetBlobStore.readAssetBlob(blobRef);
  }

  private boolean isAssetBlobRefNotMigrated(Repository repository) {
    //We are maintaining a in-memory cache, so that we don't need to query the database for every blob restored
    try {
      // If the check throws, ConcurrentHashMap records no entry, so the format is checked again
      // for the next plan rather than being cached as true.
      return formatAssetBlobRefNotMigrated.computeIfAbsent(
        repository.getFormat().getValue(),
        val -> assetBlobRefFormatCheck.isAssetBlobRefNotMigrated(repository)
      );
    } catch (Exception e) {
      log.error("Error occurred determining asset blob ref migration status. Will assume asset blob refs are not migrated.", e);
      // Assuming default as true so no assets get updated if migration status cannot be determined
      return true;
    }
  }

  /**
   * The token is read twice, so the log line and the return value can disagree if a request
   * arrives between the reads. This class never resets the token.
   */
  protected boolean isCancelled() {
    if (cancellationToken.isCancelRequested()) {
      log.info(TASK_LOG_ONLY, "Execute reconcile task was canceled");
    }
    return cancellationToken.isCancelRequested();
  }

  @Override
  public Boolean call() {
    // Entry point for executor use. It simply runs execute on the calling thread.
    return execute();
  }
}
