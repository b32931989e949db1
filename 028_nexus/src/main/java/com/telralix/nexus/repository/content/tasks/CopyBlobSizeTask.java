/*
 * Fills in missing asset blob sizes one format at a time, using the repository metrics store to
 * page through assets that lack a size and update each one. Each format's progress is kept in the
 * global key-value store under a key built from KEY_FORMAT, and a format marked finished is
 * skipped on later runs. execute runs only when the feature check allows it, goes through the
 * injected formats in order, then posts a CopyBlobSizeTaskFinishedEvent.
 */
package com.telralix.nexus.repository.content.tasks;

import com.telralix.nexus.repository.content.store.metrics.RepositoryMetricsFeatureCheck;
import com.telralix.nexus.repository.content.store.metrics.RepositoryMetricsStore;

import jakarta.inject.Inject;

import java.util.List;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.NexusKeyValue;
import org.sonatype.nexus.kv.ValueType;
import org.sonatype.nexus.logging.task.ProgressLogIntervalHelper;
import org.sonatype.nexus.logging.task.TaskLogging;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLogType.TASK_LOG_ONLY_WITH_PROGRESS;

@Component
@TaskLogging(TASK_LOG_ONLY_WITH_PROGRESS)
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
@Scope("prototype")
public class CopyBlobSizeTask
    extends TaskSupport
{
  /**
   * Per-format state key; a format whose value is "raw" gives "raw.blob.size.copy.completed".
   */
  public static final String KEY_FORMAT = "%s.blob.size.copy.completed";

  private final GlobalKeyValueStore globalKeyValueStore;

  private final List<Format> formats;

  private final RepositoryMetricsStore repositoryMetricsStore;

  /**
   * Not final because it is created at the start of each execute call, so elapsed times count from
   * that run's start.
   */
  private ProgressLogIntervalHelper progressLogger;

  private final EventManager eventManager;

  private final RepositoryMetricsFeatureCheck featureCheck;

  @Inject
  public CopyBlobSizeTask(
      final GlobalKeyValueStore globalKeyValueStore,
      final RepositoryMetricsStore repositoryMetricsStore,
      final List<Format> formats,
      final EventManager eventManager,
      final RepositoryMetricsFeatureCheck featureCheck)
  {
    this.globalKeyValueStore = checkNotNull(globalKeyValueStore);
    this.repositoryMetricsStore = checkNotNull(repositoryMetricsStore);
    this.formats = checkNotNull(formats);
    this.eventManager = checkNotNull(eventManager);
    this.featureCheck = checkNotNull(featureCheck);
  }

  @Override
  public String getMessage() {
    return "populate asset_blob_size column on {format}_asset table";
  }

  @Override
  protected Object execute() throws Exception {
    // When the feature is unsupported, no format state is written and no finished event is posted.
    if (!featureCheck.isRepositorySizeSupportedNoTaskValidation()) {
      return null;
    }

    log.info("initialising copy asset blob size task");
    progressLogger = new ProgressLogIntervalHelper(log, 10);
    formats.forEach(this::populateAssetBlobSize);

    log.info("completed copy asset blob size task");

    eventManager.post(new CopyBlobSizeTaskFinishedEvent());

    return null;
  }

  private void populateAssetBlobSize(final Format format) {
    // Once a format's flag is true, it is skipped even if new assets without sizes appear later.
    if (hasFormatFinishedCopy(format)) {
      log.info("skipping {} format. Already copied blob sizes to asset table", format.getValue());
      return;
    }
    // If nothing is missing, the format is marked finished right away, so later runs skip even
    // this query.
    if (!repositoryMetricsStore.hasAssetsMissingBlobSize(format.getValue())) {
      log.info("no assets missing asset_blob_size for {} format. Skipping copy asset blob size task",
          format.getValue());
      setCopyBlobSizeState(format, true);
      return;
    }

    // Writing false before copying leaves an explicit unfinished marker, so an interrupted run is
    // retried on the next execution.
    setCopyBlobSizeState(format, false);
    log.info("found {} assets missing asset_blob_size. Starting copy asset blob size task", format.getValue());

    // A null token asks for the first page.
    Continuation<AssetData> page =
        repositoryMetricsStore.browseAssetsMissingBlobSize(format.getValue(), Continuations.BROWSE_LIMIT, null);
    int processedCount = 0;
    while (!page.isEmpty() && page.nextContinuationToken() != null) {
      page.forEach(asset -> repositoryMetricsStore.updateAssetBlobSize(format.getValue(), asset));

      // Sums page sizes; two full pages give 2 × BROWSE_LIMIT.
      processedCount += page.size();
      page = repositoryMetricsStore.browseAssetsMissingBlobSize(format.getValue(), Continuations.BROWSE_LIMIT,
          page.nextContinuationToken());

      log.info("processed {} {} assets - elapsed : {}", processedCount, format.getValue(),
          progressLogger.getElapsed());
    }
    // The format is marked finished only after the paging loop exits.
    setCopyBlobSizeState(format, true);
  }

  private void setCopyBlobSizeState(final Format format, final boolean hasFormatFinishedCopy) {
    NexusKeyValue kv = new NexusKeyValue();
    kv.setKey(getFormatKey(format));
    kv.setType(ValueType.BOOLEAN);
    kv.setValue(hasFormatFinishedCopy);
    globalKeyValueStore.setKey(kv);
  }

  private boolean hasFormatFinishedCopy(final Format format) {
    // A missing key counts as not finished, so a first run always reaches the store check.
    return globalKeyValueStore.getKey(getFormatKey(format)).map(NexusKeyValue::getAsBoolean).orElseGet(() -> {
      log.debug("no previous copy blob size state for {} format", format);
      return false;
    });
  }

  private String getFormatKey(final Format format) {
    return String.format(KEY_FORMAT, format.getValue());
  }
}
