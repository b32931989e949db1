package com.telralix.nexus.plugins.smartproxy.event.feed;

import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;

/**
 * Sink for {@link EventMessage}s in an feed.
 *
 */
public interface EventFeedSink
{
  /**
   * Add an event.
   */
  void add(String id, EventMessage event) throws Exception;

  /**
   * Flush any buffered data.
   */
  void flush() throws Exception;

  /**
   * Close and flush sink.
   */
  void close() throws Exception;
}
