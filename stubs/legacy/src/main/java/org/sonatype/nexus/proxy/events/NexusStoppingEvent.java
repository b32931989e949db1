/*
 * Stand-in for the older host's proxy API: the server is about to stop.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.plexus.appevents.AbstractEvent;

public class NexusStoppingEvent
    extends AbstractEvent<Object>
{
  public NexusStoppingEvent(final Object sender) {
    super(sender);
  }
}
