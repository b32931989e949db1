/*
 * Stand-in for the older host's events: base of events, with the component that sent them.
 */
package org.sonatype.nexus.events;

public abstract class AbstractEvent<T>
    implements Event<T>
{
  private final T eventSender;

  public AbstractEvent(final T eventSender) {
    this.eventSender = eventSender;
  }

  @Override
  public T getEventSender() {
    return eventSender;
  }
}
