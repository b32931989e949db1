/*
 * Builds reconciliation plans by comparing what blob stores hold against the asset blob records in
 * the database over a date window. The task first clears plans that were never run. A first pass
 * scans each selected blob store by date-based path prefixes and hands batches of blob ids to a
 * bounded thread pool; each chunk is checked against database records and an integrity strategy,
 * and every id seen goes into a shared concurrent set. A second pass pages database records per
 * format and plans for records whose blobs were not seen in the first pass. Plans are created once
 * per repository name and cached, their detail rows are persisted in batches, and if no detail
 * rows were created at all an already-executed no-action plan is recorded.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.DateBasedLayoutEnabledDateContributor;
import com.telralix.nexus.reconcile.PlanManager;
import com.telralix.nexus.reconcile.PlanState;
import com.telralix.nexus.reconcile.Type;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsData;
import com.telralix.nexus.reconcile.strategy.BlobIntegrityCheckStrategy;
import com.telralix.nexus.reconcile.strategy.StrategyResult;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.SneakyThrows;
import org.sonatype.nexus.blobstore.DateBasedHelper.DateInterval;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.logging.task.ProgressLogIntervalHelper;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetReconcileData;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.reconcile.Action.DELETE_RECORDS;
import static com.telralix.nexus.reconcile.Action.NOTIFY;
import static com.telralix.nexus.reconcile.PlanState.PLANNED;
import static com.telralix.nexus.reconcile.Type.BLOB_DATA_MISSING;
import static com.telralix.nexus.reconcile.Type.BLOB_RECORD_AND_PROPERTIES_MISSING;
import static org.sonatype.nexus.blobstore.DateBasedHelper.generatePrefixes;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;
import static org.sonatype.nexus.scheduling.CancelableHelper.checkCancellation;

/**
 * Spring's prototype scope gives each lookup a new instance, so the per-run state below (seen ids,
 * plan cache, counters, start time and plan creation date) starts empty for every run.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Scope("prototype")
public class PlanReconciliationTask
    extends ReconcileTaskSupport
    implements Cancelable
{
  private final PlanManager planManager;

  private final BlobIntegrityCheckStrategy blobIntegrityCheckStrategy;

  /**
   * Pairs a blob id with its store name; record equality lets the same id in two different stores
   * count as two distinct entries in sets and map keys.
   */
  record BlobIdEntry(
      String blobStoreName,
      BlobId blobId)
  {
  }

  /**
   * Caches the plan id per repository name so that all detail rows for one repository share one
   * plan; it is filled concurrently by worker threads.
   */
  private final Map<String, Integer> repositoryToPlanId = new ConcurrentHashMap<>();

  /**
   * Written by the first pass and read by the second, so the second pass must not start until
   * every first-pass task has finished.
   */
  private final Set<BlobIdEntry> blobIdsInBlobStores = ConcurrentHashMap.newKeySet();

  /**
   * Captured once at construction and used as the creation time of every plan built by this run.
   */
  private final OffsetDateTime currentDate;

  /**
   * Replaced for each pass, because a shut-down pool cannot take new work.
   */
  private ExecutorService executor;

  private final AtomicInteger processed = new AtomicInteger(0);

  /**
   * Counts detail rows persisted, not plans; a value of zero after both passes triggers the
   * no-action plan.
   */
  private final AtomicInteger plansCreated = new AtomicInteger(0);

  private final long startTime = System.currentTimeMillis();

  /**
   * Number of detail rows a worker accumulates before writing them in one call; defaults to 100
   * unless the system property overrides it.
   */
  private static final int CREATE_BATCH_SIZE = SystemPropertiesHelper.getInteger(
      "nexus.reconcile.plan.createBatchSize", 100);

  private static final int MAX_TREADS = ReconcilePlanExecutor.numberOfThreads();

  /**
   * Scales the work queue length; for example, 4 threads with the default of 10 allow 40 queued
   * tasks.
   */
  private static final int QUEUE_SIZE_MULTIPLIER =
      SystemPropertiesHelper.getInteger("nexus.reconcile.plan.queueSizeMultiplier", 10);

  /**
   * May be null, which getPathPrefixes treats the same as a layout enabled too late.
   */
  private final OffsetDateTime dateBasedLayoutEnabledDate;

  /**
   * Set inside execute and used by logStatistics, which workers call concurrently.
   */
  private ProgressLogIntervalHelper progressLog;

  @Inject
  public PlanReconciliationTask(
      NodeAccess nodeAccess,
      BlobStoreManager blobStoreManager,
      RepositoryManager repositoryManager,
      PlanManager planManager,
      List<FormatStoreManager> formatStoreManagers,
      BlobIntegrityCheckStrategy blobIntegrityCheckStrategy,
      DateBasedLayoutEnabledDateContributor dateBasedLayoutEnabledDateContributor)
  {
    super(nodeAccess, repositoryManager, formatStoreManagers, blobStoreManager);
    this.planManager = checkNotNull(planManager);
    this.blobIntegrityCheckStrategy = checkNotNull(blobIntegrityCheckStrategy);
    this.currentDate = UTC.now();
    this.dateBasedLayoutEnabledDate = dateBasedLayoutEnabledDateContributor.getDateBaseLayoutEnabledDate();
  }

  /**
   * Fixed-size pool with a bounded queue; when the queue is full, CallerRunsPolicy runs the task
   * on the submitting thread, which slows the blob store scan instead of rejecting work.
   */
  private void createExecutor()
  {
    int queueCapacity = MAX_TREADS * QUEUE_SIZE_MULTIPLIER;
    executor = new ThreadPoolExecutor(
        MAX_TREADS,
        MAX_TREADS,
        0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(queueCapacity),
        new NexusThreadFactory("Reconciliation", "Reconciliation", 1),
        new CallerRunsPolicy());
  }

  /**
   * Order matters: unexecuted plans are cleared first, the first pass is fully drained by
   * shutdownExecutor before the second pass reads the seen-ids set, and a fresh executor is
   * created for the second pass.
   */
  @Override
  protected Void execute() throws Exception
  {
    try (ProgressLogIntervalHelper progressLog = new ProgressLogIntervalHelper(log, 60)) {
      this.progressLog = progressLog;

      cleanAllNotExecuted();

      OffsetDateTime from = getFrom();
      OffsetDateTime to = getTo();
      Set<String> highPriorityRepositories = highPriorityRepositories();

      createExecutor();
      getBlobStores().forEach(blobStore ->
          processBlobStore(blobStore, from, to, highPriorityRepositories)
      );
      // Under CallerRunsPolicy, a task submitted to a shut-down pool is silently discarded, so the
      // pool must be recreated before the next pass.
      shutdownExecutor();

      createExecutor();
      createPlansForMissingBlobs(from, to);
      shutdownExecutor();

      logStatistics();
    }

    // Runs after the progress logger has been closed; it only checks whether any detail row was
    // written.
    if (plansCreated.intValue() == 0) {
      createNoActionPlan();
      log.debug(TASK_LOG_ONLY, "No-Action plan created");
    }
    return null;
  }

  /**
   * With no configured blob stores, every non-group store is scanned; otherwise names that resolve
   * to no store are dropped, groups are replaced by their members, and distinct removes a store
   * that is listed both directly and through a group.
   */
  private List<BlobStore> getBlobStores()
  {
    Set<String> blobStoreNames = getBlobStoresFromConfiguration();

    if (blobStoreNames.isEmpty()) {
      return StreamSupport.stream(blobStoreManager.browse().spliterator(), false)
          .filter(blobstore -> !(blobstore instanceof BlobStoreGroup))
          .toList();
    }

    return blobStoreNames.stream()
        .map(blobStoreManager::get)
        .filter(Objects::nonNull)
        .flatMap(blobstore -> blobstore instanceof BlobStoreGroup group
            ? group.getMembers().stream()
            : Stream.of(blobstore))
        .distinct()
        .toList();
  }

  /**
   * Blocks in 500 ms polls until all queued and running tasks finish; once the task is canceled,
   * each poll calls shutdownNow to interrupt workers and drop queued tasks.
   */
  private void shutdownExecutor() throws InterruptedException
  {
    executor.shutdown();
    while (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
      if (isCanceled()) {
        executor.shutdownNow();
      }
    }
  }

  /**
   * Synchronized because worker threads and the scanning thread both log progress through the
   * shared helper.
   */
  private synchronized void logStatistics()
  {
    progressLog.info("Elapsed time: {}, processed blobs: {}, created plans: {}",
        getElapsedTime(), processed.intValue(), plansCreated.intValue());
  }

  /**
   * Formats are taken from every repository, not only the configured ones, and the set collapses
   * duplicates so each format is paged once.
   */
  private void createPlansForMissingBlobs(OffsetDateTime from, OffsetDateTime to)
  {
    Set<String> formats = StreamSupport.stream(repositoryManager.browse().spliterator(), false)
        .map(Repository::getFormat)
        .map(Format::getValue)
        .collect(Collectors.toSet());

    formats.forEach(format -> compareAndCreatePlans(format, from, to));
  }

  /**
   * Pages database asset blobs within the window for one format, submitting one plan-creation task
   * per page for records whose blob was not seen in the first pass; the tasks are not awaited
   * here, since shutdownExecutor does that.
   */
  private void compareAndCreatePlans(String format, OffsetDateTime from, OffsetDateTime to)
  {
    String continuationToken = null;
    AssetBlobStore<?> assetBlobStore = getAssetBlobStore(format);
    Collection<String> blobStoresInConfiguration = getBlobStoresFromConfiguration();

    int assetBlobsCount = assetBlobStore.countAssetBlobsWithinDuration(from, to);
    log.info(TASK_LOG_ONLY, "Found {} asset blobs for format {} within duration {}-{}",
        assetBlobsCount, format, from, to);

    do {
      Continuation<AssetReconcileData> assetBlobs =
          assetBlobStore.browseAssetBlobsWithinDuration(BATCH_SIZE, from, to, continuationToken);

      // Only records in configured blob stores are kept, or all records when none are configured;
      // Collectors.toMap throws IllegalStateException if a page holds two records with the same
      // store and blob id.
      Map<BlobIdEntry, AssetReconcileData> dbBlobs = assetBlobs.stream()
          .filter(assetBlob -> blobStoresInConfiguration.isEmpty()
              || blobStoresInConfiguration.contains(assetBlob.getBlobRef().getStore()))
          .collect(Collectors.toMap(
              data -> new BlobIdEntry(data.getBlobRef().getStore(), data.getBlobRef().getBlobId()),
              data -> data)
          );
      // An empty page from the database yields a null token and ends paging for this format.
      continuationToken = getContinuationToken(dbBlobs, assetBlobs);

      // keep only database records whose blobs were not seen while scanning the blob stores
      Set<BlobIdEntry> correctBlobs = new HashSet<>(dbBlobs.keySet());
      correctBlobs.retainAll(blobIdsInBlobStores);
      // Removing keys through keySet also removes their map entries, leaving only records whose
      // blobs are unaccounted for.
      dbBlobs.keySet().removeAll(correctBlobs);

      if (!dbBlobs.isEmpty()) {
        // Each page builds its own map, and no later step of the loop modifies it, so the
        // submitted task works on a map that stays unchanged.
        runAsyncWithTaskLogger(() -> createPlans(dbBlobs), executor).whenComplete((unused, error) -> {
          if (error != null) {
            log.error(TASK_LOG_ONLY, "Error creating plans for {} missing blobs", dbBlobs.size(), error);
          }
        });
      }

      // Stops paging on cancel; tasks that were already submitted still run unless the pool is
      // shut down with shutdownNow.
      if (isCanceled()) {
        log.info("Reconciliation task canceled");
        break;
      }
    } while (continuationToken != null);
  }

  /**
   * Returns null for an empty page and otherwise the token for the next page.
   */
  private static String getContinuationToken(
      Map<BlobIdEntry, AssetReconcileData> dbBlobs,
      Continuation<AssetReconcileData> assetBlobs)
  {
    String continuationToken;
    if (!assetBlobs.isEmpty()) {
      continuationToken = assetBlobs.nextContinuationToken();
    }
    else {
      continuationToken = null;
    }
    return continuationToken;
  }

  /**
   * Runs on a worker thread; rows for blobs that turn out to be healthy come back as null and are
   * dropped before all remaining rows are written in one call.
   */
  private void createPlans(Map<BlobIdEntry, AssetReconcileData> blobRefs)
  {
    log.info(TASK_LOG_ONLY, "Start creating {} plans", blobRefs.size());

    Set<String> highPriorityRepositories = highPriorityRepositories();

    List<ReconcilePlanDetailsData> plans = blobRefs.values().stream()
        .map(data -> createPlanDetails(data, highPriorityRepositories))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    if (!plans.isEmpty()) {
      planManager.addPlanDetails(plans);
      plansCreated.getAndAdd(plans.size());
    }

    logStatistics();

    log.info(TASK_LOG_ONLY, "Finished creating {} plans", blobRefs.size());
  }

  /**
   * Returns null when both the bytes and the properties file exist. When only the bytes exist, it
   * plans to recreate the properties from the database record. When the bytes are absent, or the
   * store name is unknown, it plans a missing-data action. Any exception yields an
   * unable-to-verify notification.
   */
  @Nullable
  private ReconcilePlanDetailsData createPlanDetails(
      AssetReconcileData data,
      Set<String> highPriorityRepositories)
  {
    log.atDebug().addArgument(data::getRepository)
        .addArgument(data::getPath)
        .addArgument(data::getBlobRef)
        .log("createPlanDetails Repository:{} Path:{} BlobRef:{}");

    BlobRef blobRef = data.getBlobRef();

    try {
      // An unknown store name gives an empty Optional, so bytesExists is false and the record
      // falls through to the missing-data branch.
      var blobStore = Optional.ofNullable(blobStoreManager.get(blobRef.getStore()));
      boolean bytesExists = blobStore.map(b -> b.bytesExists(blobRef.getBlobId())).orElse(false);

      if (bytesExists) {
        var blobExists = blobStore.get().exists(blobRef.getBlobId());
        if (blobExists) {
          log.debug("Found both properties and bytes files on disk");
          return null;
        }
        else {
          log.debug("Blob is missing properties file");
          var context = buildContextFromDb(
              blobStore.get(),
              blobRef.getBlobId(),
              Map.of(blobRef.getBlobId().toString(), data));

          int planId = getOrInsertPlan(data.getRepository(), highPriorityRepositories, blobRef.getStore());

          return buildPlanDetails(
              planId,
              context,
              Action.RECREATE_BLOB_PROPERTIES,
              Type.CREATE_PROPERTIES_FILE);
        }
      }
    }
    catch (Exception e) {
      // The plan is still created so that the failed check is reported rather than lost.
      log.warn(TASK_LOG_ONLY, "Unable to verify path:{} in repository:{}", data.getPath(), data.getRepository(), e);
      int planId = getOrInsertPlan(data.getRepository(), highPriorityRepositories, blobRef.getStore());

      return buildPlanDetails(
          planId,
          blobRef.getBlobId(),
          data.getPath(),
          Action.NOTIFY,
          Type.UNABLE_TO_VERIFY);
    }

    log.debug("Bytes file is missing, creating plan notify:{}", isOnlyNotify());
    String blobStoreName = blobRef.getStore();
    int planId = getOrInsertPlan(data.getRepository(), highPriorityRepositories, blobStoreName);
    var planDetailsData = new ReconcilePlanDetailsData();
    planDetailsData.setPlanId(planId);
    planDetailsData.setBlobId(data.getBlobRef().getBlobId().asUniqueString());
    // Takes the date reference from the stored blob ref, while the other builders use the blob
    // id's created reference.
    planDetailsData.setDatePathRef(data.getBlobRef().getDateBasedRef());
    planDetailsData.setState(PLANNED);
    planDetailsData.setType(BLOB_DATA_MISSING);
    // The configured notify-only mode decides whether the action only reports the missing bytes or
    // deletes the database records.
    if (isOnlyNotify()) {
      planDetailsData.setAction(NOTIFY);
    }
    else {
      planDetailsData.setAction(DELETE_RECORDS);
    }
    planDetailsData.setPath(data.getPath());

    return planDetailsData;
  }

  private void cleanAllNotExecuted()
  {
    planManager.cleanAllNotExecuted();
  }

  /**
   * Plans for high-priority repositories start in EXECUTE rather than PLANNED.
   */
  private ReconcilePlanData buildPlan(
      String repositoryName,
      Set<String> highPriorityRepositories,
      String blobStoreName)
  {
    var planData = new ReconcilePlanData();
    planData.setRepository(repositoryName);
    planData.setConfiguration(getCompleteConfiguration());
    planData.setBlobStore(blobStoreName);
    var state = PlanState.PLANNED;
    if (highPriorityRepositories.contains(repositoryName)) {
      state = PlanState.EXECUTE;
    }
    planData.setState(state);
    planData.setCreated(currentDate);

    return planData;
  }

  /**
   * Window bounds are written first, so configuration entries with the same keys replace them; the
   * result cannot be modified.
   */
  private Map<String, String> getCompleteConfiguration()
  {
    var configuration = new HashMap<String, String>();
    configuration.put("planStartDate", getFrom().toString());
    configuration.put("planEndDate", getTo().toString());
    configuration.putAll(getConfiguration().asMap());
    return Collections.unmodifiableMap(configuration);
  }

  /**
   * Lombok's SneakyThrows lets checked exceptions from the body propagate without being declared.
   * Ids under direct paths are collected in memory first and excluded from every prefix scan.
   */
  @SneakyThrows
  private void processBlobStore(
      BlobStore blobStore,
      OffsetDateTime from,
      OffsetDateTime to,
      Set<String> highPriorityRepos)
  {
    String blobstoreName = blobStore.getBlobStoreConfiguration().getName();
    Set<String> formats = getFormats(highPriorityRepos);

    Set<BlobId> directPathIds =
        blobStore.getDirectPathBlobIdStream("").collect(Collectors.toSet());

    Map<String, DateInterval> pathPrefixes = getPathPrefixes(from, to);

    for (String pathPrefix : pathPrefixes.keySet()) {
      log.info(TASK_LOG_ONLY, "Processing {} in {}", pathPrefix, blobstoreName);
      DateInterval dateInterval = pathPrefixes.get(pathPrefix);
      // try-with-resources closes the blob id stream once each prefix is done, including after an
      // exception.
      try (Stream<BlobId> blobIds = blobStore
          .getBlobIdUpdatedSinceStream(pathPrefix, dateInterval.getStart(), dateInterval.getEnd())
          .filter(blobId -> !directPathIds.contains(blobId))) {
        // A set removes repeated ids within a batch. For example, with a batch size of 500, 1,250
        // distinct ids produce pages of 500, 500 and a final 250 handled after the loop.
        Set<BlobId> items = new HashSet<>();
        blobIds.forEach(item -> {
          // Checked once per id so that cancellation is noticed in the middle of a long prefix
          // scan.
          checkCancellation();
          items.add(item);

          if (items.size() == BATCH_SIZE) {
            // An immutable copy is handed off because items is cleared and refilled while worker
            // threads still read the page.
            List<BlobId> page = List.copyOf(items);
            items.clear();

            processBlobStoreBatches(blobStore, highPriorityRepos, page, formats);
            logStatistics();
          }
        });

        if (!items.isEmpty()) {
          processBlobStoreBatches(blobStore, highPriorityRepos, List.copyOf(items), formats);
          logStatistics();
        }
      }
    }
  }

  /**
   * Splits the list into BATCH_SIZE sublists and submits each one; pages from processBlobStore
   * never exceed BATCH_SIZE, so each page becomes one task. The sublists are views of an immutable
   * list, so sharing them across threads is fine.
   */
  private void processBlobStoreBatches(
      BlobStore blobStore,
      Set<String> highPriorityRepos,
      List<BlobId> results,
      Set<String> formats)
  {
    var resultCount = results.size();
    for (int fromIndex = 0; fromIndex < resultCount; fromIndex += BATCH_SIZE) {
      int toIndex = Math.min(resultCount, fromIndex + BATCH_SIZE);
      List<BlobId> chunk = results.subList(fromIndex, toIndex);

      var future = runAsyncWithTaskLogger(
          () -> processBlobsChunk(chunk, blobStore, formats, highPriorityRepos),
          executor);

      // Only logs failures; the future is not joined, and waiting happens in shutdownExecutor.
      future.whenComplete((unused, error) -> {
        if (error != null) {
          log.error(
              TASK_LOG_ONLY,
              "Error processing a chunk of %d blobs".formatted(resultCount),
              error);
        }
      });
    }
  }

  /**
   * Only when date-based layout was enabled strictly before the window start are the prefixes
   * generated without the "vol-" argument; a null date or an equal date takes the second branch.
   */
  private Map<String, DateInterval> getPathPrefixes(OffsetDateTime fromDateTime, OffsetDateTime toDateTime)
  {
    if (dateBasedLayoutEnabledDate != null && dateBasedLayoutEnabledDate.isBefore(fromDateTime)) {
      return generatePrefixes(fromDateTime, toDateTime);
    }
    return generatePrefixes(fromDateTime, toDateTime, "vol-");
  }

  /**
   * When the scanned store has a parent, the parent's name and store are used for the blob refs
   * and checks. Database records for the whole chunk are loaded up front, and detail rows are
   * written every CREATE_BATCH_SIZE rows and once more at the end.
   */
  private void processBlobsChunk(List<BlobId> blobIds, BlobStore blobStore, Set<String> formats, Set<String> highPriorityRepos)
  {
    List<ReconcilePlanDetailsData> data = new ArrayList<>();

    String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
    Optional<String> parentBlobStoreName = blobStoreManager.getParent(blobStoreName);
    BlobStore blobStoreInUse = blobStoreManager.get(parentBlobStoreName.orElse(blobStoreName));

    List<BlobRef> blobRefs = blobIds.stream()
        .map(id -> new BlobRef(
            nodeAccess.getId(),
            parentBlobStoreName.orElse(blobStoreName),
            id.asUniqueString(),
            id.getBlobCreatedRef()))
        .collect(Collectors.toList());

    Map<String, AssetReconcileData> assetReconcileDataMap = getReconcileDataMap(formats, blobRefs);

    log.info(TASK_LOG_ONLY, "Processing {} records from {}",
        blobIds.size(), blobStore.getBlobStoreConfiguration().getName());

    for (var blobId : blobIds) {
      if (isCanceled()) {
        log.info(TASK_LOG_ONLY, "Restore metadata task was cancelled");
        break;
      }

      var createdPlans = processBlob(blobStoreInUse, blobId, assetReconcileDataMap, highPriorityRepos);
      data.addAll(createdPlans);

      if (data.size() >= CREATE_BATCH_SIZE) {
        log.debug("Persisting plans");

        planManager.addPlanDetails(data);
        plansCreated.getAndAdd(data.size());
        data.clear();
      }
    }

    if (!data.isEmpty()) {
      planManager.addPlanDetails(data);
      plansCreated.getAndAdd(data.size());
    }

    // The whole chunk is counted as processed even if cancellation stopped the loop early.
    processed.getAndAdd(blobIds.size());

    log.info(TASK_LOG_ONLY, "Finished processing blobs chunk {}", blobIds.size());
  }

  /**
   * Runs one lookup per format against the "nexus" store and merges the results keyed by unique
   * blob id string; toMap throws IllegalStateException if two formats return the same id.
   */
  private Map<String, AssetReconcileData> getReconcileDataMap(Set<String> formats, List<BlobRef> blobRefs)
  {
    return formats.stream()
        .map(format -> {
          AssetBlobStore<?> assetBlobStore = formatStoreManagers.get(format).assetBlobStore("nexus");
          return assetBlobStore.browseAssetBlobsByBlobRefs(blobRefs);
        })
        .flatMap(Collection::stream)
        .collect(Collectors.toMap(e -> e.getBlobRef().getBlobId().asUniqueString(), e -> e));
  }

  /**
   * Records the blob as seen, then either runs the integrity strategy when the blob maps to a
   * repository, or plans a notification under the "undefined" repository when the blob file exists
   * without a record. Exceptions are logged and yield no rows, but the id stays recorded, so the
   * second pass will not plan for it either.
   */
  private List<ReconcilePlanDetailsData> processBlob(
      BlobStore blobStore,
      BlobId blobId,
      Map<String, AssetReconcileData> assetReconcileDataMap,
      Set<String> highPriorityRepositories)
  {
    log.debug("Processing {} from {}", blobId, blobStore.getBlobStoreConfiguration().getName());
    List<ReconcilePlanDetailsData> data = new ArrayList<>();
    try {
      String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
      // each blob is checked only once, the recorded ids are also used to find blobs missing from the stores
      if (!blobIdsInBlobStores.add(new BlobIdEntry(blobStoreName, blobId))) {
        return data;
      }
      TaskContext context = buildContext(blobStore, blobId, assetReconcileDataMap);
      if (context.getRepository() != null) {
        StrategyResult result = blobIntegrityCheckStrategy.check(context);
        if (!result.isTypeNone()) {
          String repositoryName = context.getRepository().getName();
          int planId = getOrInsertPlan(repositoryName, highPriorityRepositories, blobStoreName);
          ReconcilePlanDetailsData planDetailsData =
              buildPlanDetails(planId, context, result.getAction(), result.getType());
          log.debug("Created plan {}", planDetailsData);
          data.add(planDetailsData);
        }
        return data;
      }

      if (blobStoreManager.existBlobFile(blobId, blobStore)) {
        // The empty priority set always gives this plan the PLANNED state.
        int planId = getOrInsertPlan("undefined", Collections.emptySet(), blobStoreName);
        var planDetailsData =
            buildPlanDetails(planId, context, NOTIFY, BLOB_RECORD_AND_PROPERTIES_MISSING);
        data.add(planDetailsData);
      }
      return data;
    }
    catch (Exception e) {
      log.error("Error restoring blob {} from {}", blobId, blobStore.getBlobStoreConfiguration().getName(), e);
    }

    return data;
  }

  /**
   * An empty set or "*" selects the formats of all repositories; otherwise names that resolve to
   * no repository are skipped.
   */
  private Set<String> getFormats(Set<String> repoNames)
  {
    if (repoNames.isEmpty() || repoNames.contains("*")) {
      return StreamSupport.stream(repositoryManager.browse().spliterator(), false)
          .map(repository -> repository.getFormat().getValue())
          .collect(Collectors.toSet());
    }

    return repoNames.stream()
        .map(repositoryManager::get)
        .filter(Objects::nonNull)
        .map(repository -> repository.getFormat().getValue())
        .collect(Collectors.toSet());
  }

  /**
   * Records that the run found nothing to do, as a plan and a detail row that are both already
   * EXECUTED, stamped with the current time rather than the run's creation date.
   */
  private void createNoActionPlan()
  {
    int planId = planManager.addPlan(
        "undefined",
        "",
        getConfiguration(),
        PlanState.EXECUTED,
        OffsetDateTime.now());

    var planDetailsData = new ReconcilePlanDetailsData();
    planDetailsData.setPlanId(planId);
    planDetailsData.setBlobId("");
    planDetailsData.setDatePathRef(OffsetDateTime.now());
    planDetailsData.setState(PlanState.EXECUTED);
    planDetailsData.setType(Type.NO_PREVIOUS_PLAN);
    planDetailsData.setAction(Action.NONE);
    planDetailsData.setPath("");

    planManager.addPlanDetails(Collections.singletonList(planDetailsData));
  }

  /**
   * Properties are copied from the blob attributes when the context has them and left null
   * otherwise.
   */
  private ReconcilePlanDetailsData buildPlanDetails(
      Integer planId,
      TaskContext context,
      Action action,
      Type type)
  {
    var planDetailsData = new ReconcilePlanDetailsData();
    planDetailsData.setPlanId(planId);
    planDetailsData.setBlobId(context.getBlobId().asUniqueString());
    planDetailsData.setDatePathRef(context.getBlobId().getBlobCreatedRef());
    planDetailsData.setState(PLANNED);
    planDetailsData.setType(type);
    planDetailsData.setAction(action);
    planDetailsData.setPath(context.getPath());
    planDetailsData.setAttributesFromCopiedBlob(context.isAttributesFromCopiedBlob());

    planDetailsData.setProperties(
        context.getBlobAttributes() != null ?
            collectAllProperties(context.getBlobAttributes().getProperties()) :
            null
    );

    return planDetailsData;
  }

  /**
   * Builds a row without a context, so no properties are attached and the copied-blob flag is
   * false.
   */
  private static ReconcilePlanDetailsData buildPlanDetails(
      Integer planId,
      BlobId blobId,
      String path,
      Action action,
      Type type)
  {
    var planDetailsData = new ReconcilePlanDetailsData();
    planDetailsData.setPlanId(planId);
    planDetailsData.setBlobId(blobId.asUniqueString());
    planDetailsData.setDatePathRef(blobId.getBlobCreatedRef());
    planDetailsData.setState(PLANNED);
    planDetailsData.setType(type);
    planDetailsData.setAction(action);
    planDetailsData.setPath(path);
    planDetailsData.setAttributesFromCopiedBlob(false);

    return planDetailsData;
  }

  /**
   * Copies a fixed set of keys; keys missing from the properties are left out rather than stored
   * as null, and null properties give an empty map.
   */
  private Map<String, String> collectAllProperties(Properties properties)
  {
    if (Objects.isNull(properties)) {
      return new HashMap<>();
    }
    Map<String, String> planDetailsProperties = new HashMap<>();
    BiConsumer<String, String> putIfNonNull =
        (key, value) -> {
          if (value != null) {
            planDetailsProperties.put(key, value);
          }
        };

    putIfNonNull.accept("sha1", properties.getProperty("sha1"));
    putIfNonNull.accept("size", properties.getProperty("size"));
    putIfNonNull.accept("creationTime", properties.getProperty("creationTime"));
    putIfNonNull.accept("@BlobStore.blob-name", properties.getProperty("@BlobStore.blob-name"));
    putIfNonNull.accept("@Bucket.repo-name", properties.getProperty("@Bucket.repo-name"));
    putIfNonNull.accept("@BlobStore.created-by", properties.getProperty("@BlobStore.created-by"));
    putIfNonNull.accept("@BlobStore.content-type", properties.getProperty("@BlobStore.content-type"));
    putIfNonNull.accept("@BlobStore.created-by-ip", properties.getProperty("@BlobStore.created-by-ip"));
    putIfNonNull.accept("deletedReason", properties.getProperty("deletedReason"));
    putIfNonNull.accept("deleted", properties.getProperty("deleted"));
    putIfNonNull.accept("deletedDateTime", properties.getProperty("deletedDateTime"));
    putIfNonNull.accept("originalLocation", properties.getProperty("originalLocation"));
    putIfNonNull.accept("softDeletedLocation", properties.getProperty("softDeletedLocation"));

    return planDetailsProperties;
  }

  /**
   * The first call for a repository creates the plan with that call's blob store and priority, and
   * later calls reuse the id whatever store they pass. ConcurrentHashMap applies the mapping
   * function at most once per key, so concurrent workers never create two plans for the same
   * repository.
   */
  private int getOrInsertPlan(String repositoryName, Set<String> highPriorityRepositories, String blobStoreName) {
    return repositoryToPlanId.computeIfAbsent(
        repositoryName,
        repository -> planManager.addPlan(buildPlan(repository, highPriorityRepositories, blobStoreName)).id());
  }

  /**
   * For example, 3,725,000 ms gives "1 hour(s) 2 minute(s) 5 second(s)", and 125,000 ms gives "2
   * minute(s) 5 second(s)".
   */
  private String getElapsedTime()
  {
    long elapsedTimeMillis = System.currentTimeMillis() - startTime;

    var duration = Duration.ofMillis(elapsedTimeMillis);
    long hours = duration.toHours();
    long minutes = duration.toMinutesPart();
    long seconds = duration.toSecondsPart();

    if (hours > 0) {
      return hours + " hour(s) " + minutes + " minute(s) " + seconds + " second(s)";
    }
    else {
      return minutes + " minute(s) " + seconds + " second(s)";
    }
  }

  /**
   * The executor is null if cancellation arrives before execute creates it. Otherwise shutdownNow
   * interrupts running workers and drops queued chunks.
   */
  @Override
  public void cancel()
  {
    super.cancel();
    if (executor != null) {
      executor.shutdownNow();
    }
  }
}
