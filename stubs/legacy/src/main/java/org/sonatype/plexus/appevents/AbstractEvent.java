/*
 * Stand-in for the older host's application events: base of events, stamped when made.
 */
package org.sonatype.plexus.appevents;

import java.util.Date;

public abstract class AbstractEvent<T>
    implements Event<T>
{
  private final T eventSender;

  private final Date eventDate = new Date();

  public AbstractEvent(final T eventSender) {
    this.eventSender = eventSender;
  }

  @Override
  public T getEventSender() {
    return eventSender;
  }

  @Override
  public Date getEventDate() {
    return eventDate;
  }
}
