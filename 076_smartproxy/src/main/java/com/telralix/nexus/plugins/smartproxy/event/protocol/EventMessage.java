package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.util.List;

import org.fusesource.hawtbuf.proto.Message;

/**
 * Top-level message type.
 *
 */
public interface EventMessage<T>
    extends Message<T>, Cloneable
{
  /**
   * The key comes from the interface's class name, so renaming or moving the interface changes it.
   */
  String CONTEXT_EVENT_MESSAGE_KEY = EventMessage.class.getName();

  /**
   * @return Unique identify of message type.
   */
  EventMessageType type();

  /**
   * Set the node-id.
   */
  EventMessage<T> setNodeId(String nodeId);

  /**
   * @return The node-id.
   */
  String getNodeId();

  /**
   * @return The repo-id.
   */
  String getRepoId();

  /**
   * @return Collection of received-by records.
   */
  List<ReceivedBy> getReceivedByList();
}
