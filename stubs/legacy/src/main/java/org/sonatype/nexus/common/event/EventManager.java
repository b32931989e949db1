/*
 * Stand-in for the older host's events: posts events to the subscribers.
 */
package org.sonatype.nexus.common.event;

public interface EventManager
{
  void post(Object event);
}
