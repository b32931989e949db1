/*
 * Stand-in for the host's task logging: markers of log lines meant for a task's own log only.
 */
package org.sonatype.nexus.logging.task;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class TaskLoggingMarkers
{
  public static final Marker TASK_LOG_ONLY = MarkerFactory.getMarker("TASK_LOG_ONLY");

  private TaskLoggingMarkers() {
  }
}
