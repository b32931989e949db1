package com.telralix.nexus.distributed.internal.supportzip;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.supportzip.store.SupportZipInfoStore;
import com.telralix.nexus.distributed.supportzip.Status;
import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;
import com.telralix.nexus.distributed.supportzip.SupportZipManager;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.distributed.event.service.api.common.SupportZipGenerationEvent;
import org.sonatype.nexus.supportzip.SupportZipGenerator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Requests SupportZip generations on the nodes of a cluster and tracks their state in the SupportZip info store.
 * <p>
 * A generation request is posted as an event; the recipient node generates the SupportZip, while other nodes that
 * see the request for a node which is no longer active record it as NODE_UNAVAILABLE.
 */
@Singleton
@ConditionalOnEdition(pro = true)
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
@Component
public class SupportZipManagerImpl
    extends ComponentSupport
    implements SupportZipManager, EventAware, EventAware.Asynchronous
{
  private final NodeHeartbeatStore nodeHeartbeatStore;

  private final NodeAccess nodeAccess;

  private final SupportZipInfoStore supportZipInfoStore;

  private final EventManager eventManager;

  private final SupportZipGenerator supportZipGenerator;

  @Inject
  public SupportZipManagerImpl(
      final NodeHeartbeatStore nodeHeartbeatStore,
      final NodeAccess nodeAccess,
      final SupportZipInfoStore supportZipInfoStore,
      final EventManager eventManager,
      final SupportZipGenerator supportZipGenerator)
  {
    this.nodeHeartbeatStore = Preconditions.checkNotNull(nodeHeartbeatStore);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
    this.supportZipInfoStore = Preconditions.checkNotNull(supportZipInfoStore);
    this.eventManager = Preconditions.checkNotNull(eventManager);
    this.supportZipGenerator = Preconditions.checkNotNull(supportZipGenerator);
  }

  /**
   * See {@link SupportZipManager#getActiveNodesSupportZipInfo()}
   */
  @Override
  public List<SupportZipInfoData> getActiveNodesSupportZipInfo() {
    // Each entry's nodeId is read from the heartbeat's nodeInfo map and cast to String.
    var nodes = nodeHeartbeatStore.getActiveNodes();
    return nodes.stream()
        .map(heartbeatData -> new SupportZipInfoData(
            (String) heartbeatData.nodeInfo().get("nodeId"),
            heartbeatData.hostname()))
        .collect(Collectors.toList());
  }

  /**
   * See {@link SupportZipManager#generateNodeSupportZip(String, SupportZipGeneratorRequest)}.
   * <p>
   * Marks the recipient node's entry as CREATING and posts a {@link SupportZipGenerationEvent} for it.
   */
  @Override
  public SupportZipInfoData generateNodeSupportZip(final String recipientNodeId, final SupportZipGeneratorRequest request) {
    // The entry is marked CREATING before the event is posted, so the recipient usually finds it
    // already stored.
    SupportZipInfoData data = createOrUpdateSupportZipInfoData(recipientNodeId, request.getHostname(), Status.CREATING);
    eventManager.post(new SupportZipGenerationEvent(recipientNodeId, request));
    return data;
  }

  /**
   * Handles the SupportZip generation event based on the target node ID: if this node is the intended recipient,
   * initiates the SupportZip generation; if the target node is another, active node, nothing is done; else a warning
   * is logged and, unless the entry already holds a finished generation, the entry is set to NODE_UNAVAILABLE.
   *
   * @param event represents a SupportZip generation request, containing details such as the target node ID and
   * SupportZip generation parameters
   */
  @Subscribe
  public void on(final SupportZipGenerationEvent event) {
    // Runs asynchronously on every node that receives the event. Only the recipient generates;
    // other nodes act only when the recipient is no longer active.
    String nodeId = nodeAccess.getId();
    String recipientNodeId = event.getRecipientNodeId();

    if (nodeId.equals(event.getRecipientNodeId())) {
      runSupportZipGeneration(event.getRequest(), nodeId);
    }

    else  if (!isActive(recipientNodeId)) {
      log.warn("Received SupportZip request but node is no longer active - {}", recipientNodeId);
      // that node will never finish an entry still marked 'creating'; a finished entry is left untouched
      Optional<SupportZipInfoData> existing = supportZipInfoStore.readSupportZipInfo(recipientNodeId);
      if (existing.isEmpty() || existing.get().getStatus() == Status.CREATING) {
        // create or update the SupportZip info entry with NODE_UNAVAILABLE status
        createOrUpdateSupportZipInfoData(recipientNodeId, event.getRequest().getHostname(), Status.NODE_UNAVAILABLE);
      }
    }
  }

  /**
   * Checks if the node with the provided nodeId is active. It retrieves the list of active nodes and
   * checks if there is a node whose nodeInfo contains the provided nodeId.
   *
   * @param nodeId The ID of the node to check for activity.
   * @return {@code true} if the node is among the active nodes
   */
  private boolean isActive(String nodeId) {
    // A node counts as active only if some active heartbeat has a nodeInfo "nodeId" equal to this
    // ID.
    return nodeHeartbeatStore.getActiveNodes().stream()
        .anyMatch(nodeHeartbeatData -> nodeId.equals(nodeHeartbeatData.nodeInfo().get("nodeId")));
  }

  /**
   * See {@link SupportZipManager#getNodeSupportZipData(String)}
   *
   * @param nodeId ID of node whose SupportZip is required
   */
  @Override
  public Optional<SupportZipInfoData> getNodeSupportZipData(final String nodeId) {
    return supportZipInfoStore.readSupportZipInfo(nodeId);
  }

  /**
   * See {@link SupportZipManager#clearSupportZipInfoHistory(String)}
   *
   * @param nodeId ID of node whose SupportZip info is removed
   */
  @Override
  public void clearSupportZipInfoHistory(final String nodeId) {
    supportZipInfoStore.removeSupportZipInfo(nodeId);
  }

  private void runSupportZipGeneration(final SupportZipGeneratorRequest request, final String nodeId) {
    // Falls back to a new CREATING entry when none exists, so the result below always has an entry
    // to update.
    SupportZipInfoData data = supportZipInfoStore.readSupportZipInfo(nodeId).orElseGet(() -> {
      log.warn("Support zip info not found for node {} during generation, creating new entry", nodeId);
      // create a new SupportZip entry if none exists
      return createOrUpdateSupportZipInfoData(nodeId, request.getHostname(), Status.CREATING);
    });

    // For node "abc" the prefix is "nodeID-abc-timestamp-".
    String prefix = String.format("nodeID-%s-timestamp-", nodeId);
    SupportZipGenerator.Result result = supportZipGenerator.generate(request, prefix);

    // A null result marks the entry FAILED. Its blobRef keeps the null set when the entry was
    // marked CREATING.
    if (Objects.isNull(result)) {
      data.setStatus(Status.FAILED);
    }
    else {
      data.setStatus(Status.COMPLETED);
      data.setBlobRef(result.getFilename());
    }
    data.setLastUpdated(OffsetDateTime.now());
    supportZipInfoStore.updateSupportZipInfo(data);
  }

  /**
   * Creates or updates the SupportZip info data for a node (the data needed to update the
   * SupportZip section of the System Information table). If there is no existing entry for the node,
   * a new entry is created in the SupportZip info store with the given status.
   *
   * @param nodeId The nodeId of the node whose SupportZip info is being managed
   * @param hostname The human-readable hostname of the node
   * @param status The status to assign (eg. CREATING, FAILED, COMPLETED)
   * @return the updated SupportZip info object
   */
  private SupportZipInfoData createOrUpdateSupportZipInfoData(final String nodeId, final String hostname, final Status status) {
    // Used for both new and repeat requests; an existing entry is overwritten rather than
    // duplicated.
    Optional<SupportZipInfoData> tableEntry = supportZipInfoStore.readSupportZipInfo(nodeId);

    SupportZipInfoData data = tableEntry.orElseGet(SupportZipInfoData::new);

    data.setNodeId(nodeId);
    data.setHostname(hostname);
    data.setStatus(status);
    // Clearing blobRef drops any reference to an earlier zip until a new generation completes.
    data.setBlobRef(null);
    data.setLastUpdated(OffsetDateTime.now());

    if (tableEntry.isPresent()) {
      supportZipInfoStore.updateSupportZipInfo(data);
    }
    else {
      supportZipInfoStore.createSupportZipInfo(data);
      // A new entry is read back, so the caller gets the stored copy rather than the object passed
      // to create.
      data = supportZipInfoStore.readSupportZipInfo(nodeId)
          .orElseThrow(() -> new IllegalStateException("Failed to read support zip info after creation for node: " + nodeId));
    }

    return data;
  }
}
