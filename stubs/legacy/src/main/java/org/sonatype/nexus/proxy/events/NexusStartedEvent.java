/*
 * Stand-in for the older host's events: the server finished starting.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.events.Event;

public class NexusStartedEvent
    implements Event<Object>
{
  private final Object sender;

  public NexusStartedEvent(final Object sender) {
    this.sender = sender;
  }

  @Override
  public Object getEventSender() {
    return sender;
  }
}
