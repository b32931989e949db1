package com.telralix.nexus.plugins.smartproxy.event.feed;

import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;

/**
 * Event {@link EventFeedSink} {@link EventMessage} recorder.
 *
 */
public interface EventFeedRecorder
{
  /**
   * Enable/disable recording of feed for given repository ID.
   */
  void enable(String id, boolean flag);

  /**
   * Returns {@code true} if recording is enabled for the given repository ID.
   */
  boolean isEnabled(String id);

  /**
   * Add event feed data sink.
   */
  void addSink(EventFeedSink sink);

  /**
   * Remove event feed data sink.
   */
  void removeSink(EventFeedSink sink);

  /**
   * Flush all feed data sinks.
   */
  void flushSinks();

  /**
   * Record feed event.
   */
  void record(String id, EventMessage event);
}
