/*
 * Stand-in for the older host's events: marks a component whose @Subscribe methods the host
 * registers with its event bus.
 */
package org.sonatype.nexus.common.event;

public interface EventAware
{
  /**
   * Marks a subscriber the host calls on its own threads rather than the posting one.
   */
  interface Asynchronous
  {
  }
}
