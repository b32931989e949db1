package com.telralix.nexus.distributed.supportzip;

import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;

/**
 * Support zips of the nodes of a cluster: each node makes its own when asked, and records its state.
 */
public interface SupportZipManager
{
  /**
   * The active nodes, each as a support zip entry of its id and host name.
   */
  List<SupportZipInfoData> getActiveNodesSupportZipInfo();

  /**
   * Asks the node to make a support zip; answers its entry, in state CREATING.
   */
  SupportZipInfoData generateNodeSupportZip(String nodeId, SupportZipGeneratorRequest request);

  Optional<SupportZipInfoData> getNodeSupportZipData(String nodeId);

  void clearSupportZipInfoHistory(String nodeId);
}
