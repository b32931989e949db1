package com.telralix.nexus.distributed.internal.upgrade;

import org.sonatype.nexus.common.event.EventWithSource;

/**
 * Emitted when a {@link ClusterDatabaseUpgradeResult} is changed.
 */
public class UpgradeResultChangedEvent
    extends EventWithSource
{
}
