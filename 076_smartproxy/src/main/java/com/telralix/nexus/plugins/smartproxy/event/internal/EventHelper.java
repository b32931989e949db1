/*
 * Static helpers shared by the event poster and publisher. describe renders an event as its simple
 * class name, with its toString added on a new line when verbose. detectCycle reports whether a
 * node id already appears in the event's received-by list.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ReceivedBy;

/**
 * Helper for event logic.
 */
public class EventHelper
{
  public static String describe(final EventMessage event, final boolean verbose) {
    if (verbose) {
      return String.format("%s:%n%s", event.getClass().getSimpleName(), event);
    }
    return event.getClass().getSimpleName();
  }

  public static String describe(final EventMessage event) {
    return describe(event, true);
  }

  public static boolean detectCycle(final String nodeId, final EventMessage<?> event) {
    for (ReceivedBy receivedBy : event.getReceivedByList()) {
      if (nodeId.equals(receivedBy.getNodeId())) {
        return true;
      }
    }
    return false;
  }
}
