/*
 * Blocks delivery of quarantined files. It checks the quarantine status of each item being served
 * and, when that status is not ALLOW, swaps the item's content locator for one that throws a 403
 * error. Before blocking, a non-ALLOW status gets a chance to change: the repository's transaction
 * queue is awaited for up to 10 seconds, then the item's attributes are re-read and the status
 * recomputed. The wrapping locator inspects the call stack when length or content is requested, so
 * a few describe and archive-browsing resources can still read the item while ordinary downloads
 * fail.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.AbstractWrappingContentLocator;
import org.sonatype.nexus.proxy.item.ContentLocator;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.AbstractRequestStrategy;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.web.ErrorStatusRuntimeException;

/**
 * Prevent downloading quarantined content.
 *
 */
@Named
public class QuarantineRequestStrategy
    extends AbstractRequestStrategy
{
  private static final Logger log = LoggerFactory.getLogger(QuarantineRequestStrategy.class);

  private final QuarantineStatusUtil quarantineStatusUtil;

  private final FirewallTransactionQueueRegistry transactionQueueRegistry;

  static final String ITEM_IS_QUARANTINED_ERROR_MESSAGE = "Requested item is quarantined";

  @Inject
  public QuarantineRequestStrategy(final QuarantineStatusUtil quarantineStatusUtil,
                                   final FirewallTransactionQueueRegistry transactionQueueRegistry) {
    this.quarantineStatusUtil = Preconditions.checkNotNull(quarantineStatusUtil);
    this.transactionQueueRegistry = Preconditions.checkNotNull(transactionQueueRegistry);
  }

  @Override
  public void onServing(final Repository repository, final ResourceStoreRequest request, final StorageItem item)
      throws ItemNotFoundException, IllegalOperationException
  {
    // We need to check items, but it is not necessary to check directories
    if (!RepositoryItemUtil.isItemAuditable(item)) {
      return;
    }

    // This first reading may be replaced below after waiting, so a PENDING item whose evaluation
    // finishes within the wait can still be served.
    QuarantineStatus quarantineStatus = quarantineStatusUtil.getQuarantineStatus(item);

    // sync with evaluation when superserver updates quarantine status
    if (!QuarantineStatus.ALLOW.equals(quarantineStatus)) {
      // The queue is looked up by repository id, so waits only observe evaluations and updates for
      // the repository serving this item.
      FirewallTransactionQueue transactionQueue =
          transactionQueueRegistry.getQueue(repository.getId());
      try {
        // wait if there's a current evaluation with DENY or PENDING result...
        if (QuarantineStatus.DENY.equals(quarantineStatus)) {
          // DENY waits for any un-quarantine update in the repository, while PENDING below waits
          // on this item's own path. Each wait is capped at 10 seconds, after which the status is
          // simply re-read.
          transactionQueue.awaitUnquarantineUpdates(10, TimeUnit.SECONDS);
        }
        else if (QuarantineStatus.PENDING.equals(quarantineStatus)) {
          transactionQueue.awaitEvaluation(item.getPath(), 10, TimeUnit.SECONDS);
        }

        // then check for updates...
        repository.getAttributesHandler().fetchAttributes(item);
        // Reading again after fetchAttributes lets the status reflect attributes written by the
        // evaluation that was awaited.
        quarantineStatus = quarantineStatusUtil.getQuarantineStatus(item);
      }
      catch (InterruptedException ignored) {
        // Restores the interrupt flag. The status keeps its first value, so the item is blocked
        // because it was not ALLOW.
        Thread.currentThread().interrupt();
      }
      catch (IOException e) {
        // On a failed reload the earlier non-ALLOW status stands, so the item stays blocked.
        log.error("Could not reload attributes for component {}:{}", item.getRepositoryId(), item.getPath(), e);
      }
    }

    if (QuarantineStatus.ALLOW == quarantineStatus) {
      return;
    }

    log.info("Blocked serving of quarantined item {}:{} because quarantineStatus={}",
        item.getRepositoryId(), item.getPath(), quarantineStatus);

    // Only auditable items reach here, and the cast treats them as file items whose content
    // locator can be replaced.
    StorageFileItem fileItem = (StorageFileItem) item;
    ContentLocator contentLocator = fileItem.getContentLocator();
    // Skipping a locator that is already wrapped keeps repeated serving of the same item object
    // from nesting wrappers.
    if (!(contentLocator instanceof QuarantineContentLocator)) {
      fileItem.setContentLocator(new QuarantineContentLocator(contentLocator));
    }
  }

  /**
   * Helper wrapper to replace content for quarantined items.
   */
  static class QuarantineContentLocator
      extends AbstractWrappingContentLocator
  {

    public QuarantineContentLocator(final ContentLocator contentLocator) {
      super(contentLocator);
    }

    /**
     * The exception is built before the check so that its stack trace, captured during this call,
     * is the one inspected and also the one thrown.
     */
    @Override
    public long getLength() {
      ErrorStatusRuntimeException ex = newException();
      if (!isCallerWhitelisted(ex.getStackTrace())) {
        throw ex;
      }
      else {
        return super.getLength();
      }
    }

    @Override
    public InputStream getContent() throws IOException {
      ErrorStatusRuntimeException ex = newException();
      if (!isCallerWhitelisted(ex.getStackTrace())) {
        throw ex;
      }
      else {
        return super.getContent();
      }
    }

    /**
     * Scans frames from the innermost caller outward. A chain that passes renderDescribeItem in a
     * class under the REST package prefix returns true. A chain that reaches
     * Resource.getRepresentation first returns false without looking at deeper frames. A stack
     * matching neither case also returns false.
     */
    private boolean isCallerWhitelisted(final StackTraceElement[] stackTraceElements) {
      for (final StackTraceElement stackTraceElement : stackTraceElements) {
        // whitelist renderDescribeItem of the REST resources
        if ("renderDescribeItem".equals(stackTraceElement.getMethodName()) &&
            stackTraceElement.getClassName().startsWith("org.sonatype.nexus.rest.")) {
          return true;
        }

        // whitelist ArchiveBrowserPlexusResource
        if (stackTraceElement.getClassName().startsWith("com.telralix.nexus.plugins.") &&
            stackTraceElement.getClassName().endsWith(".ArchiveBrowserPlexusResource")) {
          return true;
        }

        // stop searching once the resource representation entry point is reached
        if ("getRepresentation".equals(stackTraceElement.getMethodName()) &&
            "org.restlet.resource.Resource".equals(stackTraceElement.getClassName())) {
          return false;
        }
      }
      return false;
    }

  }

  /**
   * Builds a 403 status with the same message passed for both text arguments. It is built fresh on
   * each access so every throw carries its own stack trace.
   */
  static ErrorStatusRuntimeException newException() {
    return new ErrorStatusRuntimeException(403, ITEM_IS_QUARANTINED_ERROR_MESSAGE,
        ITEM_IS_QUARANTINED_ERROR_MESSAGE);
  }

}
