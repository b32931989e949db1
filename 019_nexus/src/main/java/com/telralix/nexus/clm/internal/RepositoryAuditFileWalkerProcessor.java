/*
 * Collects the auditable files met during a repository walk into batches and hands each batch to
 * the audit executor taken from the walk context. beforeWalk must run first, since it reads the
 * audit timestamp and the executor from the context and resets the counters and the batch. A batch
 * is sent as soon as it reaches the batch size, and afterWalk sends whatever remains. A file is
 * audited only if its path passes the auditable check and its own stored audit timestamp is
 * missing or older than the walk's.
 */
package com.telralix.nexus.clm.internal;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.util.SystemPropertiesHelper;

/**
 * Walks repository files and submits auditable items in batches for policy evaluation.
 *
 */
@Named
public class RepositoryAuditFileWalkerProcessor
    extends AbstractFileWalkerProcessor
{

  static final String BATCH_SIZE_PROPERTY = "nexus.firewall.audit.batchSize";

  /**
   * Read once per instance from a system property, defaulting to 100. With 250 auditable files,
   * two batches of 100 go out during the walk and 50 in afterWalk.
   */
  private final int batchSize = SystemPropertiesHelper.getInteger(BATCH_SIZE_PROPERTY, 100);

  private long start;

  private static final Logger log = LoggerFactory.getLogger(RepositoryAuditFileWalkerProcessor.class);

  private Long repoAuditTimestamp;

  private RepositoryAuditExecutor executor;

  private List<StorageFileItem> batchedItems;

  private int fileCount;

  private int componentCount;

  public int getComponentCount() {
    return this.componentCount;
  }

  private void resetBatch() {
    // A new list rather than clear(), because the submitted task keeps a reference to the previous
    // list and evaluates it later on the pool.
    batchedItems = new ArrayList<>(batchSize);
  }

  @Override
  public void beforeWalk(final WalkerContext context) throws Exception {
    super.beforeWalk(context);
    String repoId = context.getRepository().getId();
    start = System.currentTimeMillis();
    fileCount = 0;
    componentCount = 0;
    repoAuditTimestamp =
        toLong((String) context.getContext().get("auditTask.auditTimestamp"));
    executor = (RepositoryAuditExecutor) context.getContext().get("auditTask.executor");
    resetBatch();
    if (log.isDebugEnabled()) {
      log.debug("Walk started for repository: {} timestamp: {}",
          repoId,
          repoAuditTimestamp
      );
    }
  }

  @Override
  public void afterWalk(final WalkerContext context) throws Exception {
    // Flushes before super.afterWalk so that the final partial batch is submitted.
    if (!batchedItems.isEmpty()) {
      executeEvaluation(context);
    }
    super.afterWalk(context);
    if (log.isDebugEnabled()) {
      long millis = System.currentTimeMillis() - start;
      // For example, 120 components in 30000 ms gives 120 * 60000 / 30000 = 240 per minute.
      float componentsPerMinute = componentCount * 60000.0F / millis;

      log.debug("Walk completed for repository {} in {} ms, {} files, {} components audited ({} per minute)",
          context.getRepository().getId(),
          millis,
          fileCount,
          componentCount,
          componentsPerMinute
      );

    }
  }

  @Override
  protected void processFileItem(final WalkerContext context, final StorageFileItem fItem) throws Exception {
      fileCount++;
      if (isItemAuditable(fItem)) {
        componentCount++;
        log.trace("Auditing file {}", fItem.getPath());
        batchedItems.add(fItem);
        if (batchedItems.size() >= batchSize) {
          executeEvaluation(context);
        }
      }
      else {
        log.trace("Not auditing file {}", fItem.getPath());
      }
  }

  private void executeEvaluation(final WalkerContext context) throws Exception {
    executor.executeEvaluation(batchedItems, context.getRepository());
    resetBatch();
  }

  private Long toLong(final String timestamp) {
    if (timestamp == null) {
      return null;
    }
    try {
      // Long.decode also accepts hex with 0x or #, and reads a leading zero as octal. Text that
      // cannot be parsed is logged and treated as absent.
      return Long.decode(timestamp);
    }
    catch (NumberFormatException e) {
      log.debug("invalid timestamp found {}", timestamp, e);
      return null;
    }
  }

  private boolean isItemAuditable(final StorageFileItem storageFileItem) {
    if (!RepositoryItemUtil.isItemAuditable(storageFileItem.getPath())) {
      return false;
    }

    Long repoItemAuditTimestamp = toLong(storageFileItem.getRepositoryItemAttributes().get("auditTask.auditTimestamp"));
    // If the walk timestamp is missing or invalid, nothing is audited. For example, a walk
    // timestamp of 2000 audits items stamped 1500 or not stamped at all, but not items stamped
    // 2000.
    return repoAuditTimestamp != null
        && (repoItemAuditTimestamp == null || repoAuditTimestamp > repoItemAuditTimestamp);
  }

}
