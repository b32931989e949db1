package com.telralix.nexus.plugins.smartproxy.event;

import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;

/**
 * Event channel publisher.
 */
public interface EventPublisher
{
  /**
   * Enable/disable publishing events for given repository ID.
   */
  void enable(String id, boolean flag);

  /**
   * Returns {@code true} if events are enabled for the given repository ID.
   */
  boolean isEnabled(String id);

  /**
   * May throw any exception; callers decide what a failed publish means.
   */
  void publish(EventMessage<?> msg) throws Exception;

  void suspend();

  void resume();
}
