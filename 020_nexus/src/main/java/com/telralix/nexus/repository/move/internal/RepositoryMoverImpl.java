/*
 * Carries out the stages of moving a repository to another blob store for a move task.
 * validateRepositoryMove checks the request. initialize records the move in the moves store,
 * registers both blob stores as migrating and remembers which repository the task moves. moveBlobs
 * moves the blobs page by page and points each asset at the target store, and
 * updateRepositoryBlobstoreConfiguration switches the repository's storage setting. cleanup
 * removes the registrations and the record. moveBlobs and cleanup look the move up by repository
 * name, so initialize must run first. cleanup finds the repository only through repositoryByTask,
 * which lives in memory.
 */
package com.telralix.nexus.repository.move.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.move.RepositoryMover;
import com.telralix.nexus.repository.move.internal.storage.ChangeRepositoryBlobStoreData;
import com.telralix.nexus.repository.move.internal.storage.ChangeRepositoryBlobStoreStoreImpl;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTask;
import com.telralix.nexus.repository.move.tasks.RepositoryMoveTaskDescriptor;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Moves a repository's blobs to another blob store page by page, points its assets and its configuration at
 * that store, and notes the move (in the store of moves, and as the migration of both blob stores) while it runs.
 */
@Singleton
@Component
@ConditionalOnEdition(pro = true)
public class RepositoryMoverImpl
    extends ComponentSupport
    implements RepositoryMover
{
  /**
   * Keys of a move task's configuration naming the blob stores it moves from and to, as conflicting tasks look
   * them up.
   */
  public static final String MOVE_INITIAL_BLOBSTORE = "moveInitialBlobstore";

  public static final String MOVE_TARGET_BLOBSTORE = "moveTargetBlobstore";

  private final RepositoryManager repositoryManager;

  private final BlobStoreManager blobStoreManager;

  private final MoveBlobService moveBlobService;

  private final ChangeRepositoryBlobStoreStoreImpl moves;

  private final BlobStoreMigrationStateProviderImpl migrationState;

  private final TaskScheduler taskScheduler;

  /**
   * Maps task id to repository name. initialize fills it and cleanup drains it; it is a concurrent
   * map so that calls on different threads can update it together.
   */
  private final Map<String, String> repositoryByTask = new ConcurrentHashMap<>();

  @Inject
  public RepositoryMoverImpl(
      final RepositoryManager repositoryManager,
      final BlobStoreManager blobStoreManager,
      final MoveBlobService moveBlobService,
      final ChangeRepositoryBlobStoreStoreImpl moves,
      final BlobStoreMigrationStateProviderImpl migrationState,
      final TaskScheduler taskScheduler)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.moveBlobService = checkNotNull(moveBlobService);
    this.moves = checkNotNull(moves);
    this.migrationState = checkNotNull(migrationState);
    this.taskScheduler = checkNotNull(taskScheduler);
  }

  /**
   * The checks run in order: the repository exists, the target store exists, the target differs
   * from the current store, and no running move task of this repository other than taskId exists.
   * The first three throw IllegalArgumentException and the last throws IllegalStateException.
   * Excluding taskId lets a running task validate its own move without counting itself as a
   * conflict.
   */
  @Override
  public void validateRepositoryMove(final String repositoryName, final String targetBlobStoreName,
                                     final String taskId)
  {
    Repository repository = repositoryManager.get(repositoryName);
    checkArgument(repository != null, "Repository '%s' does not exist", repositoryName);
    checkArgument(blobStoreManager.get(targetBlobStoreName) != null, "Blob store '%s' does not exist",
        targetBlobStoreName);
    checkArgument(!targetBlobStoreName.equals(blobStoreName(repository)), "Repository '%s' is in blob store '%s' already",
        repositoryName, targetBlobStoreName);
    boolean anotherMove = findMoveTasks(repositoryName, "Running move task of repository " + repositoryName).stream()
        .anyMatch(task -> !task.getId().equals(taskId));
    checkState(!anotherMove, "Repository '%s' is being moved by another task", repositoryName);
  }

  /**
   * Requires an existing repository, since its current blob store is read without a null check.
   * The source is read before anything changes, so the move record holds the store in use at this
   * moment.
   */
  @Override
  public void initialize(final String repositoryName, final String targetBlobStoreName, final String taskId) {
    String source = blobStoreName(repositoryManager.get(repositoryName));
    ChangeRepositoryBlobStoreData move = new ChangeRepositoryBlobStoreData();
    move.setName(repositoryName);
    move.setSourceBlobStoreName(source);
    move.setTargetBlobStoreName(targetBlobStoreName);
    move.setStarted(OffsetDateTime.now());
    moves.create(move);
    migrationState.registerMigration(source);
    migrationState.registerMigration(targetBlobStoreName);
    repositoryByTask.put(taskId, repositoryName);
    TaskInfo task = taskScheduler.getTaskById(taskId);
    // The blob store keys are written into the task configuration only when the scheduler knows
    // the task id. The move record and the registrations are made either way.
    if (task != null) {
      task.getConfiguration().setString(MOVE_INITIAL_BLOBSTORE, source);
      task.getConfiguration().setString(MOVE_TARGET_BLOBSTORE, targetBlobStoreName);
    }
    log.info("Moving repository {} from blob store {} to {}", repositoryName, source, targetBlobStoreName);
  }

  @Override
  public void moveBlobs(final RepositoryMoveTask task, final String repositoryName, final String taskName,
                        final boolean hasAlreadyExported)
      throws InterruptedException
  {
    ChangeRepositoryBlobStoreConfiguration move = moves.findByRepositoryName(repositoryName);
    // Fails when initialize recorded no move for the repository.
    checkState(move != null, "Repository '%s' is not being moved", repositoryName);
    String source = move.getSourceBlobStoreName();
    String target = move.getTargetBlobStoreName();
    ContentFacetSupport content = (ContentFacetSupport) repositoryManager.get(repositoryName).facet(ContentFacet.class);
    long total = content.assets().count();
    String token = null;
    int page = 0;
    do {
      // Cancellation and interruption are checked at the start of each page, so a stop takes
      // effect between pages rather than in the middle of repointing one.
      CancelableHelper.checkCancellation();
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException("Move of repository " + repositoryName + " interrupted");
      }
      Continuation<FluentAsset> assets = content.assets().browse(MoveBlobService.PAGE_SIZE, token);
      // an asset's blob is known by its path, which the blob keeps as its name
      Map<String, AssetBlobData> byPath = new HashMap<>();
      List<BlobId> blobIds = new ArrayList<>();
      for (FluentAsset asset : assets) {
        // Only blobs that are still in the source store are collected. An asset already pointing
        // elsewhere, such as at the target after an earlier partial run, is neither moved nor
        // updated.
        asset.blob().map(AssetBlobData.class::cast)
            .filter(blob -> source.equals(blob.blobRef().getStore()))
            .ifPresent(blob -> {
              byPath.put(asset.path(), blob);
              blobIds.add(blob.blobRef().getBlobId());
            });
      }
      List<Blob> moved = moveBlobService.moveBlobIds(source, target, blobIds, taskName, total, page,
          hasAlreadyExported);
      for (Blob blob : moved) {
        // A moved blob is matched to its asset by the blob name header, which holds the asset
        // path. A blob that matches no asset of this page is logged to the task log, and no asset
        // ref is changed for it.
        AssetBlobData assetBlob = byPath.get(blob.getHeaders().get(BlobStore.BLOB_NAME_HEADER));
        if (assetBlob == null) {
          log.warn(TASK_LOG_ONLY, "No asset of repository {} for moved blob {}", repositoryName, blob.getId());
          continue;
        }
        // The ref takes the target store and the id returned by the move, then it is saved through
        // the repository's asset blob store.
        assetBlob.setBlobRef(new BlobRef(target, blob.getId()));
        content.stores().assetBlobStore.updateBlobRef(assetBlob);
      }
      // The next token is taken after the page's refs are saved, and a null token ends the loop.
      token = assets.nextContinuationToken();
      page++;
    }
    while (token != null);
  }

  /**
   * Changes storage.blobStoreName on a copy of the configuration and applies it with
   * repositoryManager.update. Any failure is rethrown as IllegalStateException naming the
   * repository and the store.
   */
  @Override
  public void updateRepositoryBlobstoreConfiguration(final String repositoryName, final String targetBlobStoreName) {
    Configuration configuration = repositoryManager.get(repositoryName).getConfiguration().copy();
    configuration.attributes("storage").set("blobStoreName", targetBlobStoreName);
    try {
      repositoryManager.update(configuration);
    }
    catch (Exception e) {
      throw new IllegalStateException("Repository " + repositoryName + " could not use blob store "
          + targetBlobStoreName + ": " + e.getMessage(), e);
    }
    log.info("Repository {} uses blob store {}", repositoryName, targetBlobStoreName);
  }

  @Override
  public void cleanup(final String taskId) {
    // The task's entry is removed first, so a second cleanup of the same task returns at once.
    // When no move record remains, only the map entry is cleared.
    String repositoryName = repositoryByTask.remove(taskId);
    if (repositoryName == null) {
      return;
    }
    ChangeRepositoryBlobStoreConfiguration move = moves.findByRepositoryName(repositoryName);
    if (move != null) {
      migrationState.unregisterMigration(move.getSourceBlobStoreName());
      migrationState.unregisterMigration(move.getTargetBlobStoreName());
      moves.delete(repositoryName);
    }
  }

  /**
   * The running move tasks of the repository, each logged with the message.
   */
  @Override
  public List<TaskInfo> findMoveTasks(final String repositoryName, final String message) {
    // Keeps the tasks of the move type whose configured repository name equals the argument and
    // whose current state is running. An empty result means no move of this repository is running.
    List<TaskInfo> tasks = taskScheduler.listsTasks().stream()
        .filter(task -> RepositoryMoveTaskDescriptor.TYPE_ID.equals(task.getTypeId()))
        .filter(task -> repositoryName.equals(task.getConfiguration().getString(RepositoryMoveTask.REPOSITORY_NAME)))
        .filter(task -> task.getCurrentState().getState().isRunning())
        .toList();
    tasks.forEach(task -> log.debug("{}: {}", message, task.getName()));
    return tasks;
  }

  /**
   * Reads storage.blobStoreName from the repository configuration. Validation compares the target
   * with it, and initialize records it as the source.
   */
  private static String blobStoreName(final Repository repository) {
    return repository.getConfiguration().attributes("storage").get("blobStoreName", String.class);
  }
}
