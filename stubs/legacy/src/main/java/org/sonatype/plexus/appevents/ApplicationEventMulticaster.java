/*
 * Stand-in for the older host's application events: hands an event to every listener.
 */
package org.sonatype.plexus.appevents;

public interface ApplicationEventMulticaster
{
  void notifyEventListeners(Event<?> event);
}
