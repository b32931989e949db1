/*
 * Stand-in for the older host's events: an event and the component that sent it.
 */
package org.sonatype.nexus.events;

public interface Event<T>
{
  T getEventSender();
}
