/*
 * Walks all assets of a repository page by page, selects those that need a firewall audit, and
 * hands them to RepositoryAuditExecutor in batches. walk fixes the order: beforeWalk resets the
 * counters and parses the audit timestamp, processAssets pages through content, processAsset
 * counts and batches each asset, and afterWalk sends the last partial batch, waits for all batches
 * and clears the repository's audit timestamp. Counters, the current batch and the parsed
 * timestamp live in fields and describe the walk in progress. An asset is selected only if it is
 * auditable and neither its audit timestamp nor its blob creation time is at or after the
 * repository's timestamp.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.AttributeUtils;
import com.telralix.nexus.clm.internal.RepositoryAuditFileWalkerProcessor;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(value = SCOPE_PROTOTYPE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RepositoryAuditFileWalkerProcessorImpl
    extends ComponentSupport
    implements RepositoryAuditFileWalkerProcessor
{
  /**
   * Serves both as the page size for browsing and as the batch threshold; read from a system
   * property, default 100.
   */
  private final int batchSize = SystemPropertiesHelper.getInteger("nexus.firewall.audit.batchSize", 100);

  private final RepositoryAuditExecutor executor;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final AssetAttributeStorage assetAttributeStorage;

  private final IsAssetAuditable isAssetAuditable;

  /**
   * Wall-clock start in milliseconds, used only for the debug rate in afterWalk.
   */
  private long start;

  /**
   * Null when the given timestamp string was not parsed, which makes walk skip asset processing.
   */
  private Long repositoryAuditTimestamp;

  /**
   * The same instant in the system zone, for comparison with blob creation times.
   */
  private OffsetDateTime repositoryAuditDateTime;

  private List<Asset> batchedAssets;

  private int fileCount;

  private int componentCount;

  @Autowired
  public RepositoryAuditFileWalkerProcessorImpl(final RepositoryAuditExecutor executor,
                                                final RepositoryAttributeStorage repositoryAttributeStorage,
                                                final AssetAttributeStorage assetAttributeStorage,
                                                final IsAssetAuditable isAssetAuditable)
  {
    this.executor = checkNotNull(executor);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
    this.isAssetAuditable = checkNotNull(isAssetAuditable);
  }

  private void resetBatch() {
    // A new list rather than clear(): the previous list was handed to the executor, whose task may
    // still be reading it.
    batchedAssets = new ArrayList<>(batchSize);
  }

  void beforeWalk(final Repository repository, final String evalTimestamp) {
    String repoName = repository.getName();
    start = System.currentTimeMillis();
    fileCount = 0;
    componentCount = 0;

    repositoryAuditTimestamp = AttributeUtils.tryParse(evalTimestamp, Long::valueOf);
    repositoryAuditDateTime = repositoryAuditTimestamp == null ? null : OffsetDateTime.ofInstant(Instant.ofEpochMilli(repositoryAuditTimestamp), ZoneId.systemDefault());
    
    resetBatch();
    log.debug("Walk started for repository: {} timestamp: {}", repoName, repositoryAuditTimestamp);
  }

  void afterWalk(final Repository repository)
      throws Exception
  {
    // Flushes the final batch that never reached batchSize; on a skipped walk the batch is empty
    // and nothing is sent.
    if (!batchedAssets.isEmpty()) {
      executeEvaluation(repository);
    }
    // A failed batch throws here, so the repository's audit timestamp below is cleared only when
    // every batch succeeded.
    executor.awaitCompletion();
    repositoryAttributeStorage.clearAuditTimestamp(repository.getName());

    if (log.isDebugEnabled()) {
      long millis = System.currentTimeMillis() - start;
      // Example: 300 components in 30000 ms gives 300 * 60000 / 30000 = 600 per minute; with
      // millis 0 the float division yields infinity or NaN instead of throwing.
      float componentsPerMinute = (componentCount * 60000.0f) / millis;
      log.debug("Audit completed for repository {} in {} ms, {} files, {} components audited ({} per minute)",
          repository.getName(), millis, fileCount, componentCount, componentsPerMinute);
    }
  }

  @Override
  public void walk(final Repository repo, final String evalTimestamp)
      throws Exception
  {
    beforeWalk(repo, evalTimestamp);
    if (repositoryAuditTimestamp != null) {
      processAssets(repo);
    }
    else {
      log.debug("Skipped audit for repository: {} invalid timestamp: {}", repo.getName(), evalTimestamp);
    }
    afterWalk(repo);
  }

  private void processAssets(final Repository repo)
      throws Exception
  {
    ContentFacet content = repo.facet(ContentFacet.class);
    // A null token starts at the first page; each later page continues from the previous page's
    // token until an empty page ends the loop.
    Continuation<FluentAsset> page = content.assets().browse(batchSize, null);
    while (!page.isEmpty()) {
      // Checked once per page, so a cancelled task stops between pages.
      CancelableHelper.checkCancellation();

      for (FluentAsset asset : page) {
        processAsset(repo, asset);
      }

      page = content.assets().browse(batchSize, page.nextContinuationToken());
    }
  }

  /**
   * Process the given file asset, deciding if it needs to be audited or not
   *
   * @param repository the current repository of the file
   */
  protected void processAsset(final Repository repository, final Asset asset)
      throws Exception
  {
    fileCount++;
    if (shouldAudit(repository.getFormat().getValue(), asset)) {
      componentCount++;
      log.trace("Auditing file {}", asset.path());
      batchedAssets.add(asset);
      // Example: with batchSize 100 the 100th selected asset sends the batch and collection
      // restarts in a new empty list.
      if (batchedAssets.size() >= batchSize) {
        executeEvaluation(repository);
      }
    }
    else {
      log.trace("Not auditing file {}", asset.path());
    }
  }

  private void executeEvaluation(final Repository repository)
      throws Exception
  {
    // Checked again before each submission, which also rethrows failures of earlier batches.
    CancelableHelper.checkCancellation();
    executor.executeEvaluation(batchedAssets, repository);
    resetBatch();
  }

  /**
   * Return true if there is a need to audit this asset
   *
   * @param format the format of the asset
   * @param asset  the asset to check
   */
  private boolean shouldAudit(final String format, final Asset asset) {
    if (isAssetAuditable.test(format, asset)) {
      Long assetAuditTimestamp = assetAttributeStorage.getAuditTimestamp(asset);
      // repositoryAuditTimestamp is non-null here because processAssets runs only after a
      // successful parse; unboxing a null would throw.
      if (assetAuditTimestamp == null || assetAuditTimestamp < repositoryAuditTimestamp) {
        OffsetDateTime blobUpdatedTime = asset.blob().map(AssetBlob::blobCreated).orElse(null);
        // An asset without a blob is audited; a blob created at or after the audit instant means
        // the asset is skipped.
        return blobUpdatedTime == null || blobUpdatedTime.isBefore(repositoryAuditDateTime);
      }
    }
    return false;
  }
}
