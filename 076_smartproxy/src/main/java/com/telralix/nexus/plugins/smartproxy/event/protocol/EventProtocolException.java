package com.telralix.nexus.plugins.smartproxy.event.protocol;

/**
 * A received message does not follow the event protocol (unknown type, missing or other protocol version).
 */
public class EventProtocolException
    extends RuntimeException
{
  public EventProtocolException(final String message) {
    super(message);
  }
}
