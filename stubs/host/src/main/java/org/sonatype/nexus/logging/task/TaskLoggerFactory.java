/*
 * Stand-in for the host's task logging: makes the discriminator of a task's log from its task info.
 */
package org.sonatype.nexus.logging.task;

import org.slf4j.Logger;

public final class TaskLoggerFactory
{
  private TaskLoggerFactory() {
  }

  public static String create(final Object owner, final Logger log, final TaskLogInfo taskLogInfo) {
    return taskLogInfo.getTypeId() + "-" + taskLogInfo.getId();
  }
}
