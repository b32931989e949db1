package com.telralix.nexus.plugins.smartproxy.internal.connection.jms;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * Kind of JMS {@link Destination}.
 */
public enum DestinationType
{
  QUEUE,
  TOPIC;

  /**
   * The kind of the destination type: a {@link Queue} or a {@link Topic}.
   */
  public static DestinationType forValue(final Class<? extends Destination> type) {
    if (Queue.class.isAssignableFrom(type)) {
      return QUEUE;
    }
    if (Topic.class.isAssignableFrom(type)) {
      return TOPIC;
    }
    throw new IllegalArgumentException("Not a queue or topic type: " + type.getName());
  }
}
