/*
 * Stand-in for the older host's proxy API: the server is stopping.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.plexus.appevents.AbstractEvent;

public class NexusStoppedEvent
    extends AbstractEvent<Object>
{
  public NexusStoppedEvent(final Object sender) {
    super(sender);
  }
}
