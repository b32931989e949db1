package com.telralix.nexus.distributed.event;

import org.sonatype.nexus.common.event.EventWithSource;

/**
 * Asks every node of the cluster to record its heartbeat (with its version) now, before a cluster upgrade.
 */
public class DistributedUpgradeVersionRequestEvent
    extends EventWithSource
{
}
