/*
 * Stand-in for the host's task logging: what names a task's log (its id and type).
 */
package org.sonatype.nexus.logging.task;

public interface TaskLogInfo
{
  String getId();

  String getTypeId();
}
