/*
 * Checks that every active node reported through the heartbeat store runs clustered and, unless
 * zero downtime upgrades are enabled, runs the same version as this node. validate() first
 * confirms through UpgradeManager that the heartbeat migration has been applied, and otherwise
 * returns without checking. It then keeps only heartbeats whose nodeInfo is non-empty and has a
 * nodeId. From those it collects the ids of non-clustered nodes and, when versions are compared, a
 * map of node id to mismatched version. buildAndThrowError joins everything found into one
 * message, logs it and throws IllegalStateException. Prototype scope gives each injection point
 * its own instance, and @Primary makes Spring prefer this bean over other DeploymentValidator
 * beans.
 */
package com.telralix.nexus.self.hosted.distributed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;
import com.telralix.nexus.pro.systemchecks.heartbeat.upgrade.NodeHeartbeatDatabaseMigrationStep;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Priority;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.upgrade.datastore.DeploymentValidator;
import org.sonatype.nexus.upgrade.datastore.UpgradeManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Checks that all active cluster nodes run clustered and, unless zero downtime upgrades are enabled,
 * run the same version as this node.
 */
@Component
@ConditionalOnEdition(pro = true)
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
@Priority(Integer.MAX_VALUE)
@Primary
@Scope(SCOPE_PROTOTYPE)
public class ClusteredDeploymentValidator
  extends ComponentSupport
  implements DeploymentValidator
{
  private final ApplicationVersion applicationVersion;

  private final UpgradeManager upgradeManager;

  private final NodeHeartbeatStore nodeHeartbeatStore;

  private final NodeAccess nodeAccess;

  private final ObjectMapper mapper;

  /**
   * When true, versions are never compared, so only the clustered flag can fail validation; it is
   * bound from nexus.zero.downtime.enabled and defaults to false.
   */
  private final boolean zeroDowntimeUpgrades;

  @Inject
  public ClusteredDeploymentValidator(
      final ApplicationVersion applicationVersion,
      final NodeAccess nodeAccess,
      final NodeHeartbeatStore nodeHeartbeatStore,
      @Qualifier("repository-configuration") final ObjectMapper mapper,
      final UpgradeManager upgradeManager,
      @Value("${nexus.zero.downtime.enabled:false}") final boolean zeroDowntimeUpgrades)
  {
    this.nodeHeartbeatStore = checkNotNull(nodeHeartbeatStore);
    this.applicationVersion = checkNotNull(applicationVersion);
    this.nodeAccess = checkNotNull(nodeAccess);
    this.mapper = checkNotNull(mapper);
    this.upgradeManager = checkNotNull(upgradeManager);
    this.zeroDowntimeUpgrades = zeroDowntimeUpgrades;
  }

  /**
   * Returns the store's active-node list unfiltered; entries unusable for lookup are removed later
   * by getValidRecentHeartBeats.
   */
  private List<NodeHeartbeat> getRecentHeartbeats() {
    return nodeHeartbeatStore.getActiveNodes();
  }

  @Override
  public void validate() {

    // Before NodeHeartbeatDatabaseMigrationStep is applied, no heartbeat is read and validation
    // passes without any check.
    if (!requiredMigrationApplied()) {
      log.debug("Cluster deployment validation does not meet required checks");
      return;
    }

    log.debug("Cluster deployment validation started");

    List<NodeHeartbeat> recentHeartbeatData = getValidRecentHeartBeats();

    // Each nodeInfo is read as holding a Boolean under "clustered" and a String under "nodeId".
    // Ids go into a set, so a node seen in several heartbeats is listed once.
    Set<String> nonClusteredNodes = recentHeartbeatData.stream()
        .filter(hb -> !((Boolean) hb.nodeInfo().get("clustered")))
        .map(hb -> (String) hb.nodeInfo().get("nodeId"))
        .collect(Collectors.toSet());

    // The empty map means no version mismatch, so with zero downtime upgrades enabled only
    // non-clustered nodes can be reported.
    Map<String, String> differentVersionNodes = Collections.emptyMap();

    if(!zeroDowntimeUpgrades) {
      String runningVersion = applicationVersion.getVersion();
      // Versions must match exactly as strings: a node reporting "1.2.0" while this node runs
      // "1.3.0" becomes the entry nodeId -> "1.2.0".
      differentVersionNodes = recentHeartbeatData.stream()
              .filter(hb -> !hb.nodeInfo().get("version").equals(runningVersion))
              .collect(Collectors.toMap(hb -> (String) hb.nodeInfo().get("nodeId"),
                              hb -> (String) hb.nodeInfo().get("version")));
    }

    buildAndThrowError(nonClusteredNodes, differentVersionNodes);
  }

  /**
   * Drops heartbeats with an empty nodeInfo or no "nodeId" key, so the later steps can always look
   * up an id.
   */
  private List<NodeHeartbeat> getValidRecentHeartBeats() {
    return getRecentHeartbeats()
        .stream()
        .filter(heartbeat -> !heartbeat.nodeInfo().isEmpty() && heartbeat.nodeInfo().containsKey("nodeId"))
        .collect(Collectors.toList());
  }

  /**
   * Non-clustered ids are written as a JSON array through the injected mapper. Version mismatches
   * add a header line, then one "Node ID: ... Version: ..." line per node. Nothing is thrown when
   * both inputs are empty.
   */
  private void buildAndThrowError(final Set<String> nonClusteredNodes, final Map<String, String> differentVersionNodes) {
    try {
      List<String> inconsistencies = new ArrayList<>();
      if (!nonClusteredNodes.isEmpty()) {
        inconsistencies.add(String.format("non clustered nodes : %s", mapper.writeValueAsString(nonClusteredNodes)));
      }
      if (!differentVersionNodes.isEmpty()) {
        inconsistencies.add("There are other Nexus Repository instance(s) that are currently running in this HA cluster with a different version. Please stop these instances.");
        differentVersionNodes.forEach((id, version) -> inconsistencies.add(String.format("Node ID: %s Version: %s", id, version)));
      }
      if(!inconsistencies.isEmpty()) {
        // The "\n" prefix puts the first inconsistency on its own line as well, e.g. ["a", "b"]
        // becomes "\na\nb".
        String errors = inconsistencies.stream().collect(Collectors.joining("\n", "\n", ""));
        // The message names this node's own id, so the failing node can be told apart from the
        // nodes listed.
        String errorMessage = String.format("unable to perform clustered deployment for node %s , found inconsistencies : %s ", nodeAccess.getId(), errors);
        log.error(errorMessage);
        throw new IllegalStateException(errorMessage);
      }
    } catch (final JsonProcessingException exception) {
      log.error("unexpected exception:", exception);
    }
  }

  private boolean requiredMigrationApplied() {
    return upgradeManager.isMigrationApplied(NodeHeartbeatDatabaseMigrationStep.class);
  }
}
