/*
 * Polls the IQ Server for components released from quarantine in a repository and marks each such
 * item ALLOW. requestAndUpdateUnquarantinedComponents checks the repository's stored last update
 * time, fetches released paths, updates the items one by one and then stores the new time. If the
 * server rejects the request with UnsupportedOperationException, a version mismatch is recorded in
 * a shared atomic timestamp. The next successful request resets that timestamp.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RestClient;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Handles requests to the Release Quarantine IQ Server endpoint and logic for updating evaluation status of quarantined
 * components.
 *
 */
@Named
@Singleton
public class UnquarantinedComponentsUpdater
    extends ComponentSupport
{
  /**
   * Overlap subtracted from the last update time when asking for releases.
   */
  static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);

  private static final long ONE_MINUTE = TimeUnit.MINUTES.toMillis(1);

  private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);

  /**
   * Zero means no mismatch is known. Otherwise it holds the time until which the mismatch warning
   * stays quiet.
   */
  private final AtomicLong iqVersionMismatchTimestamp = new AtomicLong(0l);

  private final RestClientProvider restClientProvider;

  private final QuarantineStatusUtil quarantineStatusUtil;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  @Inject
  public UnquarantinedComponentsUpdater(final RestClientProvider restClientProvider,
                                        final QuarantineStatusUtil quarantineStatusUtil,
                                        final RepositoryAttributeStorage repositoryAttributeStorage)
  {
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
    this.quarantineStatusUtil = Preconditions.checkNotNull(quarantineStatusUtil);
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
  }

  /**
   * @return Whether a IQ Server / Nexus version mismatch has been detected.
   */
  public boolean isIQServerVersionMismatchDetected() {
    return iqVersionMismatchTimestamp.get() != 0;
  }

  /**
   * Requests a list of components whose quarantine status has been released on the IQ Server.
   * The list of components is used to update component status in Nexus.
   *
   * @param repo The repository to update.
   * @throws IOException
   */
  public void requestAndUpdateUnquarantinedComponents(final Repository repo) throws IOException {
    Long lastUpdateTimestamp = repositoryAttributeStorage.getQuarantineLastUpdateTimestamp(repo.getId());
    long timestamp = System.currentTimeMillis();

    // Nothing is done when no last update time is stored, or less than a minute has passed; for
    // example, last 1,000,000 and now 1,030,000 gives 30,000 < 60,000, so the call returns.
    if ((lastUpdateTimestamp == null) || ((timestamp - lastUpdateTimestamp) < ONE_MINUTE)) {
      return;
    }

    RestClient.Repository repoClient = restClientProvider.getRepositoryClient(repo.getId());
    Set<String> pathnames;

    try {
      // Asks for releases since one hour before the last update; with last 7,200,000 that is
      // 3,600,000. Items already ALLOW in the overlap are skipped below.
      pathnames = repoClient.getUnquarantinedComponents(lastUpdateTimestamp - ONE_HOUR).pathnames;
      iqVersionMismatchTimestamp.set(0l);
    } catch (UnsupportedOperationException e) {
      log.debug("Released quarantined components request resulted in error: {}", e.toString(), e);

      handleIQMismatchDetection();
      // Returning before the stored time is updated means the next call asks for the same window
      // again.
      return; // bail for this round
    }

    for (String path : pathnames) {
      try {
        ResourceStoreRequest storeRequest = new ResourceStoreRequest(path, true, false);
        StorageItem item = repo.retrieveItem(true, storeRequest);
        
        // Items already ALLOW are left alone, so overlapping windows do not rewrite them.
        if (!QuarantineStatus.ALLOW.equals(quarantineStatusUtil.getQuarantineStatus(item))) {
          quarantineStatusUtil.setQuarantineStatus(item, QuarantineStatus.ALLOW);
          log.info("Released quarantined item {}:{}", item.getRepositoryId(), item.getPath());

          // Update firewall audit status
          item.getRepositoryItemAttributes().put(RepositoryAuditTask.AUDIT_TIMESTAMP_KEY, Long.toString(timestamp));
          // The new audit timestamp attribute is persisted through the repository's attributes
          // handler.
          repo.getAttributesHandler().storeAttributes(item);
        }
      } catch (IOException | ItemNotFoundException | IllegalOperationException e) {
        // A failing item is logged and the loop goes on; the stored time still advances after the
        // loop.
        log.error("Error processing item {}:{}", repo.getId(), path, e);
      }
    }
    
    // Reached only when the fetch succeeded; this time gates the next call's one-minute check.
    repositoryAttributeStorage.setQuarantineLastUpdateTimestamp(repo.getId(), timestamp);
  }

  private void handleIQMismatchDetection() {
    long current = iqVersionMismatchTimestamp.get();
    long next = System.currentTimeMillis() + ONE_DAY;

    // log a warning and back off for 1 day
    if (current <= System.currentTimeMillis() && iqVersionMismatchTimestamp.compareAndSet(current, next)) {
      log.warn("IQ Server version mismatch. IQ Server version 1.20, or newer, is required to release quarantined " +
          "components.");
    }
  }
}
