/*
 * Stand-in for the host's distributed events: asks a node of the cluster to make a support zip.
 */
package org.sonatype.nexus.distributed.event.service.api.common;

import org.sonatype.nexus.common.event.EventWithSource;
import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;

public class SupportZipGenerationEvent
    extends EventWithSource
{
  private final String recipientNodeId;

  private final SupportZipGeneratorRequest request;

  public SupportZipGenerationEvent(final String recipientNodeId, final SupportZipGeneratorRequest request) {
    this.recipientNodeId = recipientNodeId;
    this.request = request;
  }

  public String getRecipientNodeId() {
    return recipientNodeId;
  }

  public SupportZipGeneratorRequest getRequest() {
    return request;
  }
}
