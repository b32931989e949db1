/*
 * Stand-in for the host's event: the usage metrics were aggregated anew.
 */
package org.sonatype.nexus.common.event;

public class UsageMetricsAggregatedEvent
{
}
