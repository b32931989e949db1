/*
 * Implements the scan as a single full walk of the repository that records a CREATE change for
 * each accepted item. The store's walked flag marks completion, so later scans skip the walk. A
 * cancelled walk returns without setting the flag, and the next scan walks again. On that walk the
 * filter skips items already stamped with the current token, so work done before the cancel is not
 * repeated.
 */
package com.telralix.nexus.migrationagent.repository;

import javax.inject.Inject;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.uid.IsInternalAttribute;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.AbstractWalkerProcessor;
import org.sonatype.nexus.proxy.walker.ConjunctionWalkerFilter;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.telralix.nexus.migrationagent.repository.ChangeType.CREATE;

public abstract class WalkingRepositoryMigrator
    extends RepositoryMigratorSupport
{
  private Walker walker;

  /**
   * Set the walker.
   */
  @Inject
  public void setWalker(final Walker walker) {
    this.walker = checkNotNull(walker);
  }

  /**
   * Get the walker.
   */
  protected Walker getWalker() {
    checkState(walker != null);
    return walker;
  }

  @Override
  protected void doScan(final Repository repository) throws Exception {
    // The walk repeats on each scan until the store records that one walk completed.
    if (!getStore().hasWalked(repository)) {
      // walk the content
      progress("Walking");
      walk(repository);
      // Returning before walked() leaves the flag unset, so the next scan walks again.
      if (isCanceled()) {
        log.info("Aborting; cancel requested");
        return;
      }

      // mark the walk completed
      getStore().walked(repository);
      // Progress is logged only after the store update succeeds.
      progress("Walk completed");
    }
    else {
      progress("Skipping Walk; already completed");
    }
  }

  //
  // Walk support
  //

  protected class SkipRecordedFilter
      implements WalkerFilter
  {
    @Override
    public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
      String token = item.getRepositoryItemAttributes().get(A_MIGRATION_RECORDED_TOKEN);
      // A missing token never matches, so the item is processed; only items stamped with exactly
      // this migrator's token are skipped.
      return !getToken().equals(token);
    }

    @Override
    public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem item) {
      // Collections are always descended, so their children are still reached even when the
      // collection itself was recorded.
      return true;
    }
  }

  /**
   * Create a walker filter to skip items which have already been recorded.
   */
  protected WalkerFilter createWalkerFilter() {
    return new ConjunctionWalkerFilter(
        new SkipRecordedFilter(),
        new WalkerFilter()
        {
          // Read when the filter is built, so building it needs a completed init.
          final StorageItemFilter f = getItemFilter();

          @Override
          public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
            return f.accept(item);
          }

          @Override
          public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem item) {
            // Internal collections are not descended at all, so nothing under them is walked.
            return !item.getRepositoryItemUid().getBooleanAttributeValue(IsInternalAttribute.class);
          }
        }
    );
  }

  private void walk(final Repository repository) throws Exception {
    log.info("Walking repository: {}", repository.getId());

    // The walk starts at the repository root.
    ResourceStoreRequest request = request("/");
    WalkerContext ctx = new DefaultWalkerContext(repository, request, createWalkerFilter());
    ctx.getProcessors().add(new AbstractWalkerProcessor()
    {
      @Override
      public void beforeWalk(final WalkerContext context) throws Exception {
        log.debug("Walk starting");
      }

      @Override
      public void onCollectionEnter(final WalkerContext context, final StorageCollectionItem item) throws Exception {
        log.trace("Enter collection: {}", item);
      }

      @Override
      public void processItem(final WalkerContext context, final StorageItem item) throws Exception {
        // Each processed item is recorded as CREATE; record applies the item filter again and
        // stamps the token.
        record(CREATE, item);
      }

      @Override
      public void onCollectionExit(final WalkerContext context, final StorageCollectionItem item) throws Exception {
        log.trace("Exit collection: {}", item);
      }

      @Override
      public void afterWalk(final WalkerContext context) throws Exception {
        log.debug("Walk finished");
      }
    });

    getWalker().walk(ctx);
  }
}
