/*
 * Stand-in for the older host's goodies library (its fork of Guava's event bus): an event no handler took.
 */
package org.sonatype.sisu.goodies.eventbus.internal.guava;

public class DeadEvent
{
  private final Object source;

  private final Object event;

  public DeadEvent(final Object source, final Object event) {
    this.source = source;
    this.event = event;
  }

  public Object getSource() {
    return source;
  }

  public Object getEvent() {
    return event;
  }

  @Override
  public String toString() {
    return "DeadEvent{source=" + source + ", event=" + event + "}";
  }
}
