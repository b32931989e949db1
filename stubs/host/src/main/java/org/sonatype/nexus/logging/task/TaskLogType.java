/*
 * Stand-in for the host's task logging: where a task's log goes (the stand-in logs tasks to the server log only).
 */
package org.sonatype.nexus.logging.task;

public enum TaskLogType
{
  NEXUS_LOG_ONLY, TASK_LOG_ONLY, TASK_LOG_ONLY_WITH_PROGRESS, BOTH
}
