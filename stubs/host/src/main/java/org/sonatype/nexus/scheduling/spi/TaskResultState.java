/*
 * Stand-in for the host's scheduler SPI: the state of a task as the nodes of a cluster share it.
 */
package org.sonatype.nexus.scheduling.spi;

import java.util.Date;

import org.sonatype.nexus.scheduling.TaskState;

public record TaskResultState(
    TaskState getState,
    Date getNextFireTime,
    TaskState getLastEndState,
    Date getLastRunStarted,
    Long getLastRunDuration,
    String getProgress)
{
}
