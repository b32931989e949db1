/*
 * Stand-in for the host's event API: a component that subscribes to events (Guava @Subscribe methods).
 */
package org.sonatype.nexus.common.event;

public interface EventAware
{
  /**
   * Marks a subscriber that may take its events on another thread (the stand-in delivers them on the poster's).
   */
  interface Asynchronous
  {
  }
}
