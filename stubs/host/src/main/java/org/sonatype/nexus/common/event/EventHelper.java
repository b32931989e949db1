/*
 * Stand-in for the host's event helper: whether the events of this thread are replayed from another node
 * (never, on a single node).
 */
package org.sonatype.nexus.common.event;

public final class EventHelper
{
  private EventHelper() {
  }

  public static boolean isReplicating() {
    return false;
  }
}
