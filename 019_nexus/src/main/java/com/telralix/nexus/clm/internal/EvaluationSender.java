/*
 * Sends stored components of one repository to a remote evaluation service and records the outcome
 * on each item. Items whose quarantine status is PENDING go through the quarantine evaluation,
 * which returns a verdict per item that is saved as DENY or ALLOW. All other items go through a
 * plain evaluation. Both paths build the same kind of request list from each item's path, its
 * stored SHA-1 digest attribute and the repository's content class id, then stamp each item with
 * an audit timestamp attribute and store its attributes through the repository.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationData;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList.RepositoryComponentEvaluationDataRequest;
import com.telralix.insight.rm.rest.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.proxy.attributes.inspectors.DigestCalculatingInspector;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Thread safe.
 */
@Named
public class EvaluationSender extends ComponentSupport
{
  private final RestClientProvider restClientProvider;
  private final QuarantineStatusUtil quarantineStatusUtil;

  @Inject
  public EvaluationSender(final RestClientProvider restClientProvider,
                          final QuarantineStatusUtil quarantineStatusUtil) {
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
    this.quarantineStatusUtil = Preconditions.checkNotNull(quarantineStatusUtil);
  }

  public void sendEvaluationRequest(final StorageItem fItem, final Repository repository, final String cause) throws IOException {
    sendEvaluationRequest(Collections.singleton(fItem), repository, cause);
  }

  /**
   * Both batches use the one client looked up by repository id. The quarantine batch is sent
   * first, so an IOException from it means the audit batch is never sent. An empty collection
   * sends neither request.
   */
  public void sendEvaluationRequest(final Collection<? extends StorageItem> items, final Repository repository, final String cause)
      throws IOException
  {
    List<StorageItem> auditItems = new ArrayList<StorageItem>();
    List<StorageItem> quarantineItems = new ArrayList<StorageItem>();

    for (StorageItem item : items) {
      if (quarantineStatusUtil.getQuarantineStatus(item) == QuarantineStatus.PENDING) {
        quarantineItems.add(item);
      }
      else {
        auditItems.add(item);
      }
    }

    // The client is fetched even when both lists are empty.
    RestClient.Repository restClient = restClientProvider.getRepositoryClient(repository.getId());

    if (!quarantineItems.isEmpty()) {
      sendQuarantineRequest(quarantineItems, repository, restClient, cause);
    }

    if (!auditItems.isEmpty()) {
      sendAuditRequest(auditItems, repository, restClient, cause);
    }
  }

  private void sendAuditRequest(final List<StorageItem> items, final Repository repository,
                                final RestClient.Repository restClient, final String cause) throws IOException {
    RepositoryComponentEvaluationDataRequestList requestList = newRequestList(items, repository, cause);
    restClient.evaluateComponents(requestList);
    // The timestamp is taken only after the remote call returns, as milliseconds since the epoch
    // in decimal, and every item in the batch gets the same value.
    String timestamp = Long.toString(System.currentTimeMillis());
    for (StorageItem item : items) {
      item.getRepositoryItemAttributes().put("auditTask.auditTimestamp", timestamp);
      repository.getAttributesHandler().storeAttributes(item);
    }
  }

  private void sendQuarantineRequest(final List<StorageItem> items, final Repository repository,
                                     final RestClient.Repository restClient, final String cause) throws IOException {
    RepositoryComponentEvaluationDataRequestList requestList = newRequestList(items, repository, cause);

    RepositoryComponentEvaluationDataList resultList = restClient.evaluateComponentWithQuarantine(requestList);
    String timestamp = Long.toString(System.currentTimeMillis());
    // Only items that come back in the results are updated. requestIndex is used as a position in
    // items, which lines up because newRequestList adds requests in list order.
    for (RepositoryComponentEvaluationData result : resultList.componentEvalResults) {
      StorageItem item = items.get(result.requestIndex);
      quarantineStatusUtil.setQuarantineStatus(item, result.quarantine ? QuarantineStatus.DENY : QuarantineStatus.ALLOW);
      if (result.quarantine) {
        log.info("Quarantined item {}:{}", item.getRepositoryId(), item.getPath());
      }
      item.getRepositoryItemAttributes().put("auditTask.auditTimestamp", timestamp);
      repository.getAttributesHandler().storeAttributes(item);
    }
  }

  /**
   * All requests in one list share the cause string and the format taken from the repository's
   * content class id.
   */
  private RepositoryComponentEvaluationDataRequestList newRequestList(final List<StorageItem> items, final Repository repository, final String cause) {
    RepositoryComponentEvaluationDataRequestList requestList = new RepositoryComponentEvaluationDataRequestList(cause);
    String format = repository.getRepositoryContentClass().getId();
    for (StorageItem item : items) {
      requestList.components.add(newRequest(item, format));
    }
    return requestList;
  }

  private RepositoryComponentEvaluationDataRequest newRequest(final StorageItem item, final String format)
  {
    String path = item.getPath();
    // The hash is read from the attribute the digest inspector stored under its SHA-1 key; nothing
    // is computed here.
    String hash = item.getRepositoryItemAttributes().get(DigestCalculatingInspector.DIGEST_SHA1_KEY);
    return new RepositoryComponentEvaluationDataRequest(format, path, hash);
  }
}
