/*
 * Stand-in for the older host's application events: an event, with the component that sent it.
 */
package org.sonatype.plexus.appevents;

import java.util.Date;

public interface Event<T>
{
  T getEventSender();

  Date getEventDate();
}
